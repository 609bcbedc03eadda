/*
 * Shows a first-run guide over the home screen: a dimmed full-screen layer with a mascot image
 * loaded from assets and a speech bubble above it, stepping through three texts. WalkthroughHome
 * reads a shared-preferences flag and renders nothing once it is set. Skip, or Next on the last
 * step, writes that flag and calls onFinish. A timer moves forward through the steps, and the
 * buttons move back and forth. The bubble's position comes from the image and bubble sizes
 * measured by onGloballyPositioned into state, so it settles after a layout pass.
 * SpeechBubbleComposable draws the bubble with a downward tail.
 */
package com.belnolor.comicmaker.ui.walkthrough

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Walkthrough cho HomeScreen của app
 * */

@Composable
fun WalkthroughHome(
    onFinish: () -> Unit = {},
) {

    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("user_activity", Context.MODE_PRIVATE) }
    // Starts true so nothing flashes before the stored flag is read; the effect then loads it, and
    // the overlay appears only when the flag is false.
    var hasViewed by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) { hasViewed = prefs.getBoolean("wk_home", false) }
    // Everything below, including its remembered state, enters composition only while the flag is
    // false, and is dropped when hasViewed becomes true.
    if (hasViewed) return
    // Shared by Skip and finish; apply() queues the write asynchronously.
    val editor = remember { prefs.edit() }

    val steps = listOf(
        WalkthroughStep(
            text = R.string.wo_step_0,
            image = "komiko_chan/1.png"
        ),
        WalkthroughStep(
            text = R.string.wo_step_1,
            image = "komiko_chan/3.png"
        ),
        WalkthroughStep(
            text = R.string.wo_step_2,
            image = "komiko_chan/2.png"
        ),
    )

    // Always within 0..steps.lastIndex, because auto-advance, Next and Previous each check their
    // bound.
    var index by remember { mutableIntStateOf(0) }

    // Restarts whenever index changes, so a manual Previous or Next also resets the timer. Step 0
    // waits 4.5 s and later steps wait 4 s. On the last step the effect only waits, so the guide
    // never finishes by itself.
    LaunchedEffect(index) {
        if (index == 0) delay(500L) else Unit
        delay(4_000L)
        if (index < steps.lastIndex) index = index + 1
    }

    // Root-pixel measurements used to place the bubble; all start at zero, meaning not yet
    // measured.
    var imgPos by remember { mutableStateOf(Offset.Zero) }
    var imgSize by remember { mutableStateOf(IntSize.Zero) }
    var bubbleSize by remember { mutableStateOf(IntSize.Zero) }


    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.Black.copy(alpha = 0.6f))) {
        val step = steps[index]
        // Decoded once per image path; any failure while opening or decoding gives null, and then
        // no image is drawn for that step.
        val bitmap = remember(step.image) {
            try {
                context.assets.open(step.image).use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
            } catch (_: Exception) {
                null
            }
        }
        bitmap?.let { img ->
            Image(
                bitmap = img,
                contentDescription = "Komiko-chan",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(0.7f)
                    .aspectRatio(1f)
                    .padding(bottom = 80.dp)
                    .onGloballyPositioned {
                        imgPos = it.positionInRoot()
                        imgSize = it.size
                    }
            )
        }
        // The bubble is composed only after an image has reported a nonzero width.
        if (imgSize.width > 0) {
            val density = LocalDensity.current
            val gapPx = with(density) { 12.dp.toPx() }
            // cx is the image's horizontal centre and top its upper edge, both in pixels.
            val cx = imgPos.x + imgSize.width / 2f
            val top = imgPos.y
            AnimatedVisibility(
                visible = true,
                modifier = Modifier.offset {
                    // Until we measure the bubble, place using fallbacks so it appears immediately
                    if (bubbleSize.width == 0 || bubbleSize.height == 0) {
                        val fallback = 200f
                        // Before the bubble is measured, it is placed 200 px left of centre and
                        // 200 dp above the image, clamped at 0. With cx 540, top 1200 and density
                        // 2.75, this gives (340, 650).
                        val x = max((cx - fallback).roundToInt(), 0)
                        val y = max((top - with(density) { fallback.dp.toPx() }).roundToInt(), 0)
                        IntOffset(x = x, y = y)
                    } else {
                        // Once measured, the bubble is centred on cx with a 12 dp gap above the
                        // image. With cx 540, a 600×200 bubble, top 1200 and a gap of 33 px, this
                        // gives (240, 967). Only the left and top edges are clamped.
                        val x = (cx - bubbleSize.width / 2f).roundToInt()
                        val y = (top - bubbleSize.height - gapPx).roundToInt()
                        IntOffset(x = max(x, 0), y = max(y, 0))
                    }
                },
                enter = fadeIn(animationSpec = tween(450), initialAlpha = 0f) +
                    slideInVertically(initialOffsetY = { it / 4 }),
                exit = fadeOut(animationSpec = tween(250))
            ) {
                // onGloballyPositioned comes before padding, so the measured size includes the 16
                // dp side padding that the centring uses.
                Box(
                    modifier = Modifier
                        .onGloballyPositioned { bubbleSize = it.size }
                        .padding(horizontal = 16.dp)
                ) { SpeechBubbleComposable(resString(step.text)) }
            }
        }

        /*   Skip Button */
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Skip button
            TextButton(
                content = { Text("Skip") },
                onClick = {
                    // Like finishing, Skip hides the overlay at once and for good.
                    hasViewed = true
                    editor.putBoolean("wk_home", true).apply()
                    onFinish()
                }
            )
        }

        /* Navigation Buttons */
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            /*    Previous Button */
            if (index > 0) {
                // Shown only past step 0, so index cannot drop below zero.
                OutlinedButton(onClick = { index -= 1 }) { Text("Previous") }
            }
            /*    Next / Done Button   */
            Button(
                onClick = {
                    if (index < steps.lastIndex) {
                        // Moving forward here restarts the auto-advance timer.
                        index += 1
                    } else { // FINISH
                        // Same persistence and callback as Skip.
                        hasViewed = true
                        editor.putBoolean("wk_home", true).apply()
                        onFinish()
                    }
                },
            ) {
                // The last step shows the create label; all earlier steps show the next label.
                Text(if (index == steps.lastIndex) resString(R.string.create_new_manga) else resString(R.string.next))
            }
        }
    }
}

/**
 * Draws a white rounded box around centred text, with a triangular tail below it.
 */
@Composable
fun SpeechBubbleComposable(text: String) {
    Box(modifier = Modifier.wrapContentSize()) {
        // Main bubble background
        Column(
            modifier = Modifier
                .background(Color.White.copy(alpha = 1f), RoundedCornerShape(14.dp))
                .padding(horizontal = 28.dp, vertical = 12.dp)
                .wrapContentWidth(Alignment.CenterHorizontally)
        ) {
            Text(
                text = text,
                color = Color.Black,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )
        }

        // This 20 dp square is pinned to the bottom centre and shifted 8 dp down, so the tail
        // overlaps the box by 12 dp and sticks out below it.
        Canvas(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(y = 8.dp)
                .size(20.dp)
        ) {
            val w = size.width
            val h = size.height
            // The tip sits at the bottom middle and the base runs along the top edge, so the
            // triangle points down toward the mascot.
            val path = Path().apply {
                moveTo(w / 2f, h)
                lineTo(0f, 0f)
                lineTo(w, 0f)
                close()
            }
            drawPath(path, Color.White.copy(alpha = 1f))
        }
    }
}
