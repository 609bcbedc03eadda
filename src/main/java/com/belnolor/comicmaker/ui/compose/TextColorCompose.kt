/*
 * Lets the user edit a text item's fill color, outline color and outline width, with a live
 * preview before committing. The three values start from the passed TextModel and are held only in
 * remembered local state. Nothing reaches the caller until Apply, which passes a copy of the model
 * with the edited values to onValueChange. Each color row opens a bottom sheet with
 * HsvColorPicker, and a single nullable marker records which of the two colors the sheet reads and
 * writes. The preview canvas redraws from the same state whenever it changes.
 */
package com.belnolor.comicmaker.ui.compose

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.belnolor.comicmaker.models.TextModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TextColorCompose(
    current: TextModel,
    onValueChange: (TextModel) -> Unit,
) {
    // Colors are kept as ARGB ints so they can go straight into android.graphics.Paint and back
    // into the model without conversion.
    var textColorArgb by remember { mutableStateOf(current.color) }
    var outlineColorArgb by remember { mutableStateOf(current.textBorderColor) }
    var outlineSize by remember { mutableStateOf(current.textBorderSize) }

    // Null keeps the sheet hidden. FILL or STROKE picks which color the picker starts from and
    // writes back to.
    var showPickerFor by remember { mutableStateOf<Type?>(null) }

    if (showPickerFor != null) {
        ModalBottomSheet(
            onDismissRequest = { showPickerFor = null },
            containerColor = Color.Transparent
        ) {
            // The else branch covers any other value of showPickerFor, such as null, and falls
            // back to white.
            val initial = when (showPickerFor) {
                Type.FILL -> Color(textColorArgb)
                Type.STROKE -> Color(outlineColorArgb)
                else -> Color.White
            }
            // Every change writes straight into state, so the preview and the swatch update while
            // the sheet is open. Dismissing the sheet keeps the last color picked.
            HsvColorPicker(
                initialColor = initial,
                onColorChanged = { c ->
                    val argb = c.toArgb()
                    when (showPickerFor) {
                        Type.FILL -> textColorArgb = argb
                        Type.STROKE -> outlineColorArgb = argb
                        else -> Unit
                    }
                }
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(70.dp)
                .background(Color(0xFFEFEFEF), RoundedCornerShape(8.dp))
                .border(1.dp, Color.Gray, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Drawing goes through the platform canvas so the outline can use a STROKE-style Paint
            // with its own width.
            Canvas(modifier = Modifier.fillMaxSize()) {
                val outlinePaint =
                    Paint().apply {
                        color = outlineColorArgb
                        style = Paint.Style.STROKE
                        // The width is in pixels, from 0 to 10. In Android a width of 0 draws a
                        // hairline stroke rather than no outline.
                        strokeWidth = outlineSize.toFloat()
                        isAntiAlias = true
                        textAlign = Paint.Align.CENTER
                        textSize = 48f
                        typeface = Typeface.DEFAULT_BOLD
                    }

                val fillPaint =
                    Paint().apply {
                        color = textColorArgb
                        style = Paint.Style.FILL
                        isAntiAlias = true
                        textAlign = Paint.Align.CENTER
                        textSize = 48f
                        typeface = Typeface.DEFAULT_BOLD
                    }

                val centerX = size.width / 2
                // Ascent is negative and descent positive, so subtracting their average centers
                // the glyphs vertically. For example, with an ascent of -44 and a descent of 12
                // the average is -16, which puts the baseline at height/2 + 16.
                val centerY = size.height / 2 - (fillPaint.descent() + fillPaint.ascent()) / 2

                // The outline is drawn first so the fill covers the inner half of the stroke. Only
                // the part outside the glyphs shows.
                drawContext.canvas.nativeCanvas.drawText(
                    current.text,
                    centerX,
                    centerY,
                    outlinePaint
                )
                drawContext.canvas.nativeCanvas.drawText(
                    current.text,
                    centerX,
                    centerY,
                    fillPaint
                )
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Text Color", modifier = Modifier.weight(1f))
            ColorBox(
                textColorArgb.toHexColor(),
                onClick = { showPickerFor = Type.FILL })
            Spacer(modifier = Modifier.width(8.dp))
            // Reset changes only local state, to black here and to white for the outline. The
            // model is untouched until Apply.
            TextButton(onClick = { textColorArgb = Color.Black.toArgb() }) {
                Text(
                    "Reset"
                )
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Outline Color", modifier = Modifier.weight(1f))
            ColorBox(
                outlineColorArgb.toHexColor(),
                onClick = { showPickerFor = Type.STROKE })
            Spacer(modifier = Modifier.width(8.dp))
            TextButton(onClick = { outlineColorArgb = Color.White.toArgb() }) { Text("Reset") }
        }

        Column {
            Text("Outline Size: $outlineSize")
            // With 9 steps the slider has 11 stops, from 0 to 10, so toInt receives whole values.
            Slider(
                value = outlineSize.toFloat(),
                onValueChange = { outlineSize = it.toInt() },
                valueRange = 0f..10f,
                steps = 9
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            Spacer(modifier = Modifier.weight(1f))
            // Apply is the only place where edits leave this composable. copy keeps every other
            // field of current unchanged.
            Button(
                onClick = {
                    onValueChange(
                        current.copy(
                            color = textColorArgb,
                            textBorderColor = outlineColorArgb,
                            textBorderSize = outlineSize
                        )
                    )
                }
            ) { Text("Apply") }
        }
    }
}
