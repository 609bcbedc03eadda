/*
 * Shows a full-screen splash with a warm horizontal gradient and a gradient-filled title that
 * fades in, then calls the caller's onTimeout after three seconds. One remembered flag links the
 * launched effect to the fade: the effect sets it on first composition, which starts the enter
 * animation, and the same coroutine then waits and hands control back.
 */
package com.belnolor.comicmaker.ui.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun CustomSplashScreen(
    onTimeout: () -> Unit
) {
    // Starts false so AnimatedVisibility sees a hidden-to-visible change and plays the fade;
    // starting true would show the title at once.
    val startAnimation = remember { mutableStateOf(false) }

    // Show the content, keep it for three seconds, then hand over to the caller
    LaunchedEffect(key1 = Unit) {
        startAnimation.value = true
        // The wait starts when the flag is set, so the 100 ms fade-in falls inside these 3000 ms.
        delay(3000)
        onTimeout()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color(0xFFFA8275), Color(0xFFFD9D6C)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        AnimatedVisibility(
            visible = startAnimation.value,
            enter = fadeIn(animationSpec = tween(100)),
            exit = fadeOut(animationSpec = tween(1000))
        ) {
            Text(
                text = "MINI COMIC\nAPP",
                style = TextStyle(
                    brush = Brush.verticalGradient(listOf(Color(0xFF08005B), Color(0xFFE54B46))),
                    textAlign = TextAlign.Center,
                    fontSize = 48.sp,
                    lineHeight = 64.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}
