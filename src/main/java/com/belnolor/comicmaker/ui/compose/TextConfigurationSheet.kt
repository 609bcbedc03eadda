/*
 * Shows a modal bottom sheet where the user picks a text fill colour, border colour, border width
 * and alignment, with a live preview drawn through Android Paint, and hands the choices back to
 * onApply as ARGB ints and plain numbers. The fill colour is held as a hue, a single 0..1 shade
 * value and a grayscale flag, and is derived from them either by a white-to-black lerp or by
 * adjustColorBrightness. The shade slider's gradient uses adjustColorBrightness too, so the strip
 * under the thumb matches the colour produced. Apply calls onApply and then onDismiss; any other
 * dismissal leaves onApply uncalled.
 */
package com.belnolor.comicmaker.ui.compose

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp

/**
 * All state is seeded from the initial parameters through remember without keys, so new initial
 * values passed on later recompositions do not reset what the user has already picked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TextConfigBottomSheet(
    initialColor: Color = Color.Black,
    initialBorderColor: Color = Color.Transparent,
    initialBorderSize: Int = 0,
    initialGravity: Int = 0, // 0: Left, 1: Center, 2: Right
    onDismiss: () -> Unit,
    onApply: (textColor: Int, borderColor: Int, borderSize: Int, gravity: Int) -> Unit
) {
    // Custom Color Configuration State
    val initialHsv = FloatArray(3)
    // A black, gray or white initial colour (saturation 0) starts in achromatic mode.
    android.graphics.Color.colorToHSV(initialColor.toArgb(), initialHsv)

    var selectedHue by remember { mutableStateOf(initialHsv[0]) }
    // The check is an exact float comparison, so a colour with even a tiny saturation opens in hue
    // mode rather than gray mode.
    var isAchromatic by remember { mutableStateOf(initialHsv[1] == 0f) } // Gray / Black / White shade based
    // In gray mode the HSV value is inverted so that 0 means light: Color.Black has value 0, which
    // gives brightness 1 and maps back to black. A hue sits at 0.5 when fully saturated and bright;
    // less saturation moves it toward 0 (white), less value toward 1 (black).
    var brightness by remember { mutableStateOf(if (isAchromatic) 1f - initialHsv[2] else (initialHsv[1] + 1f - initialHsv[2]) / 2f) } // 0f is light, 1f is dark

    // Border State
    var selectedBorderColor by remember { mutableStateOf(initialBorderColor) }
    // Held as a float because the slider needs one; it is truncated on apply, so 7.9 is reported
    // as 7.
    var borderSize by remember { mutableStateOf(initialBorderSize.toFloat()) }

    // Gravity state
    var selectedGravity by remember { mutableStateOf(initialGravity) }

    // Compute current text color based on swatches/controls
    val currentTextColor by remember(selectedHue, brightness, isAchromatic) {
        // The keys on remember rebuild this state whenever hue, shade or mode changes; nothing
        // writes to it directly.
        mutableStateOf(
            if (isAchromatic) {
                // In gray mode selectedHue is ignored but kept, so picking a hue swatch again
                // restores the previous hue.
                lerp(Color.White, Color.Black, brightness)
            } else {
                // Example: hue 240 with brightness 0.25 gives a colour halfway from white to pure
                // blue, and brightness 0.75 gives one halfway from pure blue to black.
                adjustColorBrightness(selectedHue, brightness)
            }
        )
    }

    // Swiping the sheet away or tapping outside it only calls onDismiss, so the edits are dropped.
    ModalBottomSheet(onDismissRequest = { onDismiss() }) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp)) {
            Text(text = "Text Rendering Configuration", style = MaterialTheme.typography.titleMedium)

            Spacer(modifier = Modifier.height(16.dp))

            // 1. Foreground Text Color Hue Swatches
            Text(text = "Text Color", style = MaterialTheme.typography.labelMedium)
            Spacer(modifier = Modifier.height(8.dp))

            // Hues are in degrees, as Color.hsv expects; the null entry marks the grayscale
            // swatch.
            val hueOptions = listOf(
                0f to "Red", 30f to "Orange", 60f to "Yellow", 120f to "Green",
                180f to "Cyan", 240f to "Blue", 300f to "Magenta", null to "GrayScale"
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                hueOptions.forEach { (hue, label) ->
                    val swatchColor = if (hue == null) Color.Gray else Color.hsv(hue, 1f, 1f)
                    // Selection uses exact equality, so an initial hue not in this list, such as
                    // 200, leaves no hue swatch highlighted while still colouring the text.
                    val isSelected = (hue == null && isAchromatic) ||
                            (hue != null && !isAchromatic && selectedHue == hue)

                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(swatchColor)
                            .border(
                                width = 2.dp,
                                color = if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent,
                                shape = CircleShape
                            )
                            .clickable {
                                // Switching mode keeps brightness, so the same value is read
                                // again: 0.5 is mid gray in gray mode but the pure hue in hue
                                // mode.
                                if (hue == null) {
                                    isAchromatic = true
                                } else {
                                    isAchromatic = false
                                    selectedHue = hue
                                }
                            }
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // 2. Brightness Slider
            Text(text = "Shade / Brightness", style = MaterialTheme.typography.labelMedium)
            Spacer(modifier = Modifier.height(8.dp))

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .clip(RoundedCornerShape(12.dp))
            ) {
                // Background shade gradient strip
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(
                            if (isAchromatic) {
                                // The three stops sit at 0, 0.5 and 1, matching the lerp used for
                                // currentTextColor, so the thumb sits over the shade it produces.
                                Brush.horizontalGradient(listOf(Color.White, Color.Gray, Color.Black))
                            } else {
                                // The middle stop is the fully saturated hue, which is what
                                // adjustColorBrightness returns at exactly 0.5.
                                Brush.horizontalGradient(
                                    listOf(
                                        Color.White,
                                        adjustColorBrightness(selectedHue, 0.5f),
                                        Color.Black
                                    )
                                )
                            }
                        )
                )

                // Both tracks are transparent so the gradient strip behind the slider stays
                // visible.
                Slider(
                    value = brightness,
                    onValueChange = { brightness = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.Center)
                        .graphicsLayer(alpha = 0.9f),
                    valueRange = 0f..1f,
                    colors = SliderDefaults.colors(
                        thumbColor = Color.White,
                        activeTrackColor = Color.Transparent,
                        inactiveTrackColor = Color.Transparent
                    )
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // 3. Preview Panel
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .background(Color(0xFFEFEFEF), RoundedCornerShape(8.dp))
                    .border(1.dp, Color.Gray, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                val sampleText = "Preview Text"

                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Codes 0, 1 and 2 match the alignment chip indices; any other value falls
                    // back to centre.
                    val textPaintAlign = when (selectedGravity) {
                        0 -> Paint.Align.LEFT
                        1 -> Paint.Align.CENTER
                        2 -> Paint.Align.RIGHT
                        else -> Paint.Align.CENTER
                    }

                    // A STROKE paint outlines each glyph with the stroke centred on the outline;
                    // the fill drawn afterwards covers the inner half, so roughly half of
                    // strokeWidth shows outside the letters.
                    val borderPaint = Paint().apply {
                        color = selectedBorderColor.toArgb()
                        style = Paint.Style.STROKE
                        strokeWidth = borderSize
                        isAntiAlias = true
                        textAlign = textPaintAlign
                        // The size is in canvas pixels and does not follow screen density or the
                        // text size used elsewhere.
                        textSize = 48f // static scale preview
                        typeface = Typeface.DEFAULT_BOLD
                    }

                    val fillPaint = Paint().apply {
                        color = currentTextColor.toArgb()
                        style = Paint.Style.FILL
                        isAntiAlias = true
                        textAlign = textPaintAlign
                        textSize = 48f
                        typeface = Typeface.DEFAULT_BOLD
                    }

                    // The anchor is always the canvas centre, so LEFT makes the text start at the
                    // middle and RIGHT makes it end there.
                    val x = size.width / 2f
                    // ascent is negative and descent positive, so subtracting their average
                    // centres the glyph box vertically; with ascent -45 and descent 12 the
                    // baseline moves 16.5 px below the midline.
                    val y = size.height / 2f - (fillPaint.descent() + fillPaint.ascent()) / 2f

                    // The border must be drawn first; drawn after the fill, the stroke would cover
                    // the inner part of each letter.
                    drawContext.canvas.nativeCanvas.drawText(sampleText, x, y, borderPaint)
                    drawContext.canvas.nativeCanvas.drawText(sampleText, x, y, fillPaint)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // 4. Border Color Controls
            Text(text = "Border Color", style = MaterialTheme.typography.labelMedium)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Transparent means no visible border; an initial border colour not in this list
                // is still applied but no swatch shows as selected.
                val borderColorSwatches = listOf(
                    Color.Transparent, Color.Black, Color.White, Color.Gray, Color.Red, Color.Yellow
                )
                borderColorSwatches.forEach { color ->
                    val isSelected = selectedBorderColor == color
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(color)
                            .border(
                                width = 2.dp,
                                color = if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent,
                                shape = CircleShape
                            )
                            .clickable { selectedBorderColor = color }
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // 5. Border Size Slider
            Text(
                text = "Border Size: ${borderSize.toInt()} px",
                style = MaterialTheme.typography.labelMedium
            )
            // The value is continuous over 0..20 while the label above shows it truncated to whole
            // pixels.
            Slider(
                value = borderSize,
                onValueChange = { borderSize = it },
                valueRange = 0f..20f
            )

            Spacer(modifier = Modifier.height(12.dp))

            // 6. Alignment Gravity Controls
            Text(text = "Text Alignment", style = MaterialTheme.typography.labelMedium)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                val alignOptions = listOf("Left", "Center", "Right")
                // The list index doubles as the gravity code, 0 left, 1 centre and 2 right, as the
                // preview's paint mapping expects.
                alignOptions.forEachIndexed { index, label ->
                    FilterChip(
                        selected = selectedGravity == index,
                        onClick = { selectedGravity = index },
                        label = { Text(label) }
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // 7. Action Button
            Button(
                onClick = {
                    onApply(currentTextColor.toArgb(), selectedBorderColor.toArgb(), borderSize.toInt(), selectedGravity)
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                // Clicking reports the derived text colour, border colour, truncated border size
                // and gravity through onApply, and only then closes the sheet with onDismiss.
                Text("Apply Changes")
            }

            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}

/**
 * Helper math function to transform HSV components smoothly from White -> Base color -> Black
 * which adjusts brightness and darkening correctly.
 */
fun adjustColorBrightness(hue: Float, brightness: Float): Color {
    // brightness parameter: 0.0f means pure light(White), 1.0f means pure dark(Black)
    if (brightness < 0.5f) {
        // 0.0f to 0.5f: White up to Pure Hue Color
        val baseColor = Color.hsv(hue, 1f, 1f)
        // Dividing by 0.5 stretches the lower half of the range to a 0..1 fraction, so 0.25 gives
        // 0.5 of the way from white to the pure hue.
        return lerp(Color.White, baseColor, brightness / 0.5f)
    } else if (brightness > 0.5f) {
        // 0.5f to 1.0f: Pure Hue Color down to Black
        val baseColor = Color.hsv(hue, 1f, 1f)
        // The upper half is shifted and stretched the same way, so 0.75 gives 0.5 of the way from
        // the pure hue to black and 1.0 gives black.
        return lerp(baseColor, Color.Black, (brightness - 0.5f) / 0.5f)
    }
    // Reached only at exactly 0.5, where both branches would also give the pure hue, so the
    // mapping has no jump at the midpoint.
    return Color.hsv(hue, 1f, 1f)
}
