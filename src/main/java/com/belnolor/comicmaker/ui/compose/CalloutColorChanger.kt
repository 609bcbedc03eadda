/*
 * Shows a dialog for recoloring a callout's SVG fill and stroke, with a live preview of the
 * result. The chosen colors are held as hex strings in remembered state, along with the preview
 * markup and which color the picker is editing. A swatch tap opens a bottom-sheet HSV picker. Each
 * change is turned into a `#RRGGBB` string, and the preview is rebuilt from the original markup by
 * regex replacement. Apply hands back both colors, where null means that property is left as it is
 * in the markup.
 */
package com.belnolor.comicmaker.ui.compose

import android.util.Log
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.caverock.androidsvg.SVG

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChangeCalloutColorDialog(
    svgString: String,
    initialFillColor: String?,
    initialStrokeColor: String?,
    onApply: (String?, String?) -> Unit,
    onDismiss: () -> Unit,
) {

    // Both colors start from the caller's values, but the preview starts as the raw markup, so the
    // initial colors are not applied until the first edit.
    var fillColor by remember { mutableStateOf(initialFillColor) }
    var strokeColor by remember { mutableStateOf(initialStrokeColor) }
    var previewSvg by remember { mutableStateOf(svgString) }
    // Records which color the open picker edits; null hides the sheet, and dismissing the sheet
    // sets it back to null.
    var showColorPicker: Type? by remember { mutableStateOf<Type?>(null) }


    //Bottom sheet
    if (showColorPicker != null) {
        ModalBottomSheet(
            onDismissRequest = { showColorPicker = null },
            scrimColor = Color.Transparent
        ) {

            // The picker always opens at white rather than at the current swatch color.
            HsvColorPicker(
                initialColor = Color.White,
                onColorChanged = { newColor ->

                    Log.e("ColorPicker", "New Color: ${newColor.toString()}")
                    // Handle the new color
                    when (showColorPicker) {
                        // Alpha is dropped here, e.g. opaque red 0xFFFF0000 becomes "#FF0000".
                        Type.FILL -> fillColor = intToHexColor(newColor.toArgb())
                        Type.STROKE -> strokeColor = intToHexColor(newColor.toArgb())
                        else -> {}
                    }

                    previewSvg = applySvgColorReplacement(svgString, fillColor, strokeColor)

                })
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The weighted spacer takes all free width, which pushes the Apply button to the
                // end of the row.
                Spacer(modifier = Modifier.weight(1f))
                TextButton({
                    // Passes the current values, including null for a reset color; the dialog does
                    // not close itself here.
                    onApply(fillColor, strokeColor)
                }, content = ComposableSingletonsCalloutColorChanger.applyLabel)
            }


        },
        title = ComposableSingletonsCalloutColorChanger.dialogTitle,
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // SvgPreview fills this fixed 150dp box and fits the drawing inside it.
                    SvgPreview(previewSvg)
                }


                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Fill Color", modifier = Modifier.weight(1f))
                    ColorBox(
                        colorString = fillColor,
                        onClick = {
                            showColorPicker = Type.FILL
                        }
                    )

                    Spacer(modifier = Modifier.width(8.dp))
                    TextButton({
                        // Null means "do not replace", so the preview is rebuilt from the original
                        // markup while the current stroke choice is kept.
                        fillColor = null
                        previewSvg = applySvgColorReplacement(svgString, null, strokeColor)
                    }, content = ComposableSingletonsCalloutColorChanger.resetFillLabel)

                }

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Stroke Color", modifier = Modifier.weight(1f))

                    ColorBox(
                        colorString = strokeColor,
                        onClick = {
                            showColorPicker = Type.STROKE
                        }
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    TextButton({
                        // Mirrors the fill reset: the stroke falls back to the original markup
                        // while the fill choice is kept.
                        strokeColor = null
                        previewSvg = applySvgColorReplacement(svgString, fillColor, null)
                    }, content = ComposableSingletonsCalloutColorChanger.resetStrokeLabel)
                }
            }
        }
    )
}

@Composable
fun SvgPreview(
    svgString: String,
) {
    // Parsing reruns only when the markup string changes; on a parse failure `svg` is null and the
    // canvas draws nothing.
    val svg = remember(svgString) {
        try {

            Log.e("SVG", "Parse SVG")

            SVG.getFromString(svgString)
        } catch (e: Exception) {
            Log.e("SVG", "SVG parse error", e)
            null
        }
    }

    Canvas(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
        if (svg != null) {

            val canvas = drawContext.canvas.nativeCanvas

            // The save/restore pair keeps the translate and scale from leaking into later drawing
            // on the shared canvas. Because a render failure is caught below, restore still runs.
            canvas.save()

            val canvasWidth = size.width
            val canvasHeight = size.height

            // A non-positive document size falls back to the canvas size, giving a scale of 1 on
            // that axis.
            val svgWidth = if (svg.documentWidth > 0) svg.documentWidth else canvasWidth
            val svgHeight = if (svg.documentHeight > 0) svg.documentHeight else canvasHeight

            // Fits the drawing while keeping its aspect ratio and centres it. For example, a
            // 300x150 canvas with a 100x100 SVG gives scale = min(3, 1.5) = 1.5, dx = (300 - 150)
            // / 2 = 75 and dy = 0.
            val scale = minOf(
                canvasWidth / svgWidth,
                canvasHeight / svgHeight
            )

            val dx = (canvasWidth - svgWidth * scale) / 2f
            val dy = (canvasHeight - svgHeight * scale) / 2f

            canvas.translate(dx, dy)
            canvas.scale(scale, scale)

            try {
                svg.renderToCanvas(canvas)
            } catch (e: Exception) {
                Log.e("SVG", "Render failed", e)

            }

            canvas.restore()
        }
    }
}

fun applySvgColorReplacement(
    svg: String,
    fillColor: String?,
    strokeColor: String?,
): String {
    var svgReplaced = svg

    // Only CSS-style declarations such as `fill:#abc` or `fill : #a1b2c3` match. Attribute syntax
    // like `fill="#fff"` is not matched, and `stroke-width:` does not match the stroke pattern.
    val fillRegex = Regex("""fill\s*:\s*#[0-9a-fA-F]{3,6}""")
    val strokeRegex = Regex("""stroke\s*:\s*#[0-9a-fA-F]{3,6}""")

    fillColor?.let {
        Log.e("Color", "change fill: $it")
        // Every matching declaration gets the same color, and any spacing around the colon is
        // removed.
        svgReplaced = svgReplaced.replace(fillRegex) {
            "fill:$fillColor"
        }
    }

    strokeColor?.let {
        Log.e("Color", "change stroke: $it")
        svgReplaced = svgReplaced.replace(strokeRegex) {
            "stroke:$strokeColor"
        }
    }

    return svgReplaced

}

/**
 * Gives the same result as intToHexColor, written as an extension; the top byte (alpha) is masked
 * off.
 */
fun Int.toHexColor(): String {
    return String.format("#%06X", this and 0xFFFFFF)
}

@Composable
fun ColorBox(
    colorString: String?,
    size: Dp = 32.dp,
    onClick: () -> Unit,
) {
    val color = try {
        // A null color shows as black, and any string the platform parser rejects also falls back
        // to black.
        Color(android.graphics.Color.parseColor(colorString ?: "#000000"))
    } catch (_: Exception) {
        Color.Black
    }

    androidx.compose.foundation.layout.Box(
        modifier = androidx.compose.ui.Modifier
            .size(size)
            .clip(RoundedCornerShape(6.dp))
            .background(color)
            .border(1.dp, Color.Black, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
    )
}

/**
 * Null or unparseable input yields opaque white; for example, "#00FF00" yields 0xFF00FF00.
 */
fun parseColorStringToInt(color: String?): Int {
    return try {
        android.graphics.Color.parseColor(color ?: "#FFFFFF")
    } catch (_: Exception) {
        android.graphics.Color.WHITE
    }
}

fun intToHexColor(color: Int): String {
    // Keeps only the RGB bytes as six uppercase hex digits with zero padding; for example,
    // 0x80FF8000 gives "#FF8000" and 0xFF0000FF gives "#0000FF".
    return String.format("#%06X", color and 0xFFFFFF)
}
