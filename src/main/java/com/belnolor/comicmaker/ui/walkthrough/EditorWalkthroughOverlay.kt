/*
 * Runs a four-step guided overlay for the comic editor and keeps a saved flag so it stops showing
 * once finished. EditorWalkthroughOverlay holds the step index in Compose state and moves it
 * forward in three ways: when the caller's selectedPanel or images change, on taps in a bottom
 * strip through restrictedClickableArea, and on taps or button presses. Each step maps to a
 * WalkStep whose flags choose touch blocking, tap-to-continue, background dimming and the finish
 * button, plus a character image from assets and text shown by AnimatedSpeechBubble. Finishing
 * stores true under "wk_editor" in the "user_activity" preferences and calls onFinish.
 */
package com.belnolor.comicmaker.ui.walkthrough

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString
import kotlinx.coroutines.delay

@Composable
fun EditorWalkthroughOverlay(
    selectedPanel: Int?,
    images: Map<Int, Bitmap?>,
    onFinish: () -> Unit,
    onStepImage: () -> Unit
) {
    val context = LocalContext.current
    // Both the preferences and one editor are remembered, so every write reuses that editor;
    // apply() writes in the background.
    val prefs = remember { context.getSharedPreferences("user_activity", Context.MODE_PRIVATE) }
    val prefsEditor = remember { prefs.edit() }
    var isEditorWalkthroughCompleted by remember { mutableStateOf(false) }
    // Runs from 0 to 3; plain remember means the index starts again at 0 if this composable leaves
    // composition.
    var currentStep by remember { mutableStateOf(0) }
//    Check if the current step is completed
    LaunchedEffect(selectedPanel, images) {
        // Reruns on each change of selectedPanel or images and reads the step at that moment;
        // steps 2 and 3 are left alone. Step 0 ends once any panel is selected. Step 1 ends only
        // when that panel's bitmap is non-null: selectedPanel 3 with images[3] set moves to step
        // 2, while a missing or null images[3] keeps step 1.
        when (currentStep) {
            0 -> {
                if (selectedPanel != null) currentStep = 1
            }

            1 -> {
                if (selectedPanel != null && images[selectedPanel] != null) {
                    currentStep = 2
                }
            }
        }
    }
//    Skip if this screen has already been viewed
    LaunchedEffect(Unit) {
        // Read once on first composition; a missing key counts as not completed.
        isEditorWalkthroughCompleted = prefs.getBoolean("wk_editor", false)
    }
    if (isEditorWalkthroughCompleted) return
    // Rebuilt only when the step changes; an index outside 0..3 yields null and the elvis returns,
    // so nothing is drawn.
    val step = remember(currentStep) {
        when (currentStep) {
            0 -> WalkStep(
                text = R.string.wh_step_0,
                image = "komiko_chan/1.png",
                true,
                false,
                false
            )
            1 -> WalkStep(
                text = R.string.wh_step_1,
                image = "komiko_chan/2.png",
                false,
                false,
                true
            )

            2 -> WalkStep(
                text = R.string.wh_step_2,
                image = "komiko_chan/3.png",
                false,
                true,
                true
            )

            3 -> WalkStep(
                text = R.string.wh_step_3,
                image = "komiko_chan/1.png",
                false,
                false,
                true,
                true
            )

            else -> null
        }
    } ?: return
//    STEP 1
    val clickableModifier = if (currentStep == 1) {
//        Only taps inside the allowed area advance the step
        Modifier.restrictedClickableArea(
            allowedLeft = 300.dp,
            allowedRight = 50.dp,
            allowedHeight = 90.dp
        ) {
            // Moves from step 1 straight to step 2 even if no image has been added yet.
            currentStep += 1
        }
    } else {
        // Outside step 1, a touch-blocking step gets an empty tap handler, so taps land on the
        // overlay without advancing anything.
        if (step.blockTouch) {
            Modifier.pointerInput(Unit) {
                detectTapGestures { }
            }
        } else Modifier
    }
    val continueModifier = if (step.tapToContinue) {
        Modifier.clickable {
            // Steps below 3 move forward one; at step 3 the tap saves the completed flag and hands
            // control back through onFinish.
            if (currentStep < 3) {
                currentStep += 1
            } else {
                prefsEditor.putBoolean("wk_editor", true).apply()
                onFinish()
            }
        }
    } else Modifier

    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(clickableModifier)
            .then(continueModifier)
            .background(
                if (step.translucent) Color.Transparent
                else Color.Black.copy(alpha = 0.6f)
            )
    ) {

        // Decoded once per asset path; a missing asset or an undecodable stream leaves bitmap
        // null, and the character image is then skipped.
        val bitmap = remember(step.image) {
            try {
                context.assets.open(step.image).use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
            } catch (e: Exception) {
                null
            }
        }

        bitmap?.let {
            Image(
                bitmap = it,
                contentDescription = "Komiko-chan",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(0.7f)
                    .aspectRatio(1f)
                    .padding(bottom = 140.dp),
                contentScale = ContentScale.Fit
            )
        }

        // The bubble keys its animation on the text, so each step change replays its fade-in.
        AnimatedSpeechBubble(
            text = resString(step.text), modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 200.dp)
        )

        if (step.blockTouch) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 90.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                if (!step.isFinal) {
                    // In step 1 this asks the caller for an image instead of advancing; step 2
                    // then follows from the effect above once that image appears in images.
                    Button(
                        onClick = { if (currentStep == 1) onStepImage() else currentStep += 1 },
                        content = EditorWalkthroughLabels.nextLabel
                    )
                } else {
                    // Unlike the tap path, this also sets the local flag, so the next composition
                    // returns early and the overlay disappears even before the caller reacts.
                    Button(onClick = {
                        prefsEditor.putBoolean("wk_editor", true).apply()
                        isEditorWalkthroughCompleted = true
                        onFinish()
                    }, content = EditorWalkthroughLabels.finishLabel)
                }
            }
        }
    }
}

@Composable
fun AnimatedSpeechBubble(
    text: String,
    modifier: Modifier = Modifier
) {
    var show by remember { mutableStateOf(false) }
    // Hiding first and waiting 200 ms makes every new text replay the enter animation: a 600 ms
    // fade combined with a slide up from half the content's height below its place.
    LaunchedEffect(text) {
        show = false
        delay(200)
        show = true
    }

    AnimatedVisibility(
        visible = show,
        enter = fadeIn(animationSpec = tween(600)) + slideInVertically(
            initialOffsetY = { it / 2 }
        ),
        exit = fadeOut(animationSpec = tween(300))
    ) {
        Box(
            modifier = modifier.wrapContentSize()
        ) {

            Box(
                modifier = Modifier
                    .background(
                        color = Color.White.copy(alpha = 1f),
                        shape = RoundedCornerShape(16.dp)
                    )
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .align(Alignment.Center)
            ) {
                Text(
                    text = text,
                    color = Color.Black,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp
                )
            }

            // Draws the bubble's tail: a triangle whose base runs along the top of a 24 dp box and
            // whose tip sits at the bottom centre. The box is shifted 18 dp down so the tail hangs
            // below the bubble and points downward.
            Canvas(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .offset(y = 18.dp)
                    .size(24.dp)
            ) {
                val path = Path().apply {
                    moveTo(size.width / 2f, size.height)
                    lineTo(0f, 0f)
                    lineTo(size.width, 0f)
                    close()
                }
                drawPath(path, Color.White.copy(alpha = 1f))
            }
        }
    }
}

// Consumes every pointer event and only reports touches inside the bottom area between the given insets.
fun Modifier.restrictedClickableArea(
    allowedLeft: Dp,
    allowedRight: Dp,
    allowedHeight: Dp,
    onAllowedTap: () -> Unit
): Modifier = composed {
    val density = LocalDensity.current
    var allowedArea by remember { mutableStateOf<Rect?>(null) }
    // Keyed on Unit, so the loop starts once and keeps running for as long as the modifier stays
    // attached.
    this.pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                // Only the first pointer is tested; an event with no changes is skipped without
                // being consumed.
                val change = event.changes.firstOrNull() ?: continue
                val pos = change.position

                val maxWidth = size.width
                val maxHeight = size.height

                // The strip is rebuilt from the current size on every event. At density 3 on a
                // 1080 by 2000 px area, 300 dp gives minX 900, 50 dp gives maxX 1080 − 150 = 930,
                // and 90 dp gives minY 2000 − 270 = 1730, so only x 900..930 and y 1730..2000
                // count.
                val minX = with(density) { allowedLeft.toPx() }.toInt()
                val maxX = (maxWidth - with(density) { allowedRight.toPx() }).toInt()
                val minY = (maxHeight - with(density) { allowedHeight.toPx() }).toInt()
                val maxY = maxHeight

                allowedArea = Rect(minX, minY, maxX, maxY)

                // Both ranges are inclusive. If allowedLeft plus allowedRight exceed the width,
                // the x range is empty and no event passes.
                if (pos.x.toInt() in allowedArea!!.left..allowedArea!!.right && pos.y.toInt() in allowedArea!!.top..allowedArea!!.bottom) {
                    onAllowedTap()
                }

                // Every change is marked consumed whether it fell inside the strip or not, so
                // handlers that check consumption ignore these events.
                event.changes.forEach { it.consume() }
            }
        }
    }
}
