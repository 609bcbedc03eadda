package com.belnolor.comicmaker.ui.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * Saturation/value square above a hue bar. Every tap or drag reports the new colour through
 * onColorChanged; initialColor is read only on first composition.
 */
@Composable
fun HsvColorPicker(
    initialColor: Color,
    onColorChanged: (Color) -> Unit,
) {
    val hsv = remember {
        FloatArray(3).also { android.graphics.Color.colorToHSV(initialColor.toArgb(), it) }
    }
    var hue by remember { mutableFloatStateOf(hsv[0]) }
    var saturation by remember { mutableFloatStateOf(hsv[1]) }
    var value by remember { mutableFloatStateOf(hsv[2]) }
    // The gesture handlers below outlive recompositions, so they call the latest callback.
    val onChanged by rememberUpdatedState(onColorChanged)

    // Positions are fractions of the drawn size, clamped to 0..1.
    fun pickSaturationValue(position: Offset, width: Float, height: Float) {
        saturation = (position.x / width).coerceIn(0f, 1f)
        value = 1f - (position.y / height).coerceIn(0f, 1f)
        onChanged(Color.hsv(hue, saturation, value))
    }

    fun pickHue(position: Offset, width: Float) {
        hue = (position.x / width).coerceIn(0f, 1f) * 360f
        onChanged(Color.hsv(hue, saturation, value))
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .pointerInput(Unit) {
                    detectTapGestures { pickSaturationValue(it, size.width.toFloat(), size.height.toFloat()) }
                }
                .pointerInput(Unit) {
                    detectDragGestures { change, _ ->
                        pickSaturationValue(change.position, size.width.toFloat(), size.height.toFloat())
                    }
                }
        ) {
            // White to the pure hue across, then transparent to black downwards.
            drawRect(Brush.horizontalGradient(listOf(Color.White, Color.hsv(hue, 1f, 1f))))
            drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
            drawCircle(
                color = if (value > 0.5f) Color.Black else Color.White,
                radius = 8.dp.toPx(),
                center = Offset(saturation * size.width, (1f - value) * size.height),
                style = Stroke(width = 2.dp.toPx())
            )
        }

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .pointerInput(Unit) {
                    detectTapGestures { pickHue(it, size.width.toFloat()) }
                }
                .pointerInput(Unit) {
                    detectDragGestures { change, _ -> pickHue(change.position, size.width.toFloat()) }
                }
        ) {
            drawRect(
                Brush.horizontalGradient(
                    listOf(0f, 60f, 120f, 180f, 240f, 300f, 360f).map { Color.hsv(it % 360f, 1f, 1f) }
                )
            )
            drawCircle(
                color = Color.White,
                radius = size.height / 2f,
                center = Offset(hue / 360f * size.width, size.height / 2f),
                style = Stroke(width = 2.dp.toPx())
            )
        }
    }
}
