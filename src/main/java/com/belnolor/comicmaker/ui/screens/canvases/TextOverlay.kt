/*
 * Draws a text item into a box given as fractions of the canvas, scaling font and stroke by how
 * much the canvas differs from a reference size. Two StaticLayouts are built from the same text,
 * one stroking the outline and one filling the glyphs. They are drawn on the native canvas rotated
 * about the box centre, clipped to the box and vertically centred. The canvas state is restored
 * afterwards, so the selection frame drawn last stays unrotated.
 */
package com.belnolor.comicmaker.ui.screens.canvases

import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.belnolor.comicmaker.models.TextModel

fun DrawScope.drawTextOverlay(
    textItem: TextModel,
    selected: Boolean = false,
    font: Typeface,
    referenceSize: IntSize,
    isExport : Boolean
) {

    Log.e("TEXT", "text color ${textItem.color} === ${textItem.textBorderColor}")

    val canvasW = size.width
    val canvasH = size.height

    // Model coordinates are fractions of the canvas, so 0.25 on a 1080 px wide canvas gives 270
    // px.
    val px = textItem.topLeftX * canvasW
    val py = textItem.topLeftY * canvasH
    val pxr = textItem.bottomRightX * canvasW
    val pyl = textItem.bottomRightY * canvasH

    val boxW = pxr - px
    val boxH = pyl - py

    val refSizeWidth = referenceSize.width
    val refSizeHeight = referenceSize.height

    val widthFactor = canvasW / refSizeWidth
    val heightFactor = canvasH / refSizeHeight

    // Mittlerer Skalierungsfaktor gegenüber der Referenzgröße
    val change = (widthFactor + heightFactor) / 2f

    val TextComposedSize = textItem.size *  textItem.scale * density

    // Example: a 1080x1920 canvas against a 540x960 reference gives change 2. Size 20, scale 1.5
    // and density 2.75 give 82.5, so the font is 165 px.
    val fontSizePx = change * TextComposedSize

    // Gravity 0, 1 and 2 map to start, centre and opposite alignment; any other value falls back
    // to start.
    val alignment = when (textItem.gravity) {
        0 -> Layout.Alignment.ALIGN_NORMAL
        1 -> Layout.Alignment.ALIGN_CENTER
        2 -> Layout.Alignment.ALIGN_OPPOSITE
        else -> {
            Layout.Alignment.ALIGN_NORMAL
        }
    }
    val text = textItem.text


    val textPaintBorder = TextPaint().apply {
        color = textItem.textBorderColor
        style = Paint.Style.STROKE
        strokeWidth = textItem.textBorderSize * change
        isAntiAlias = true
        textSize = fontSizePx
        typeface = font
    }
    val textPaint = TextPaint().apply {
        color = textItem.color
        style = Paint.Style.FILL
        isAntiAlias = true
        textSize = fontSizePx
        typeface = font
    }


    val borderLayout = StaticLayout.Builder.obtain(
        text,
        0,
        text.length,
        textPaintBorder,
        boxW.toInt()
    ).setAlignment(alignment)
        .setIncludePad(false)
        .build()

    val layout = StaticLayout.Builder.obtain(
        text,
        0,
        text.length,
        textPaint,
        boxW.toInt()
    ).setAlignment(alignment)
        .setLineSpacing(0f, 1f)
        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
        .setIncludePad(false)
        .build()

    // --- Vertikale Zentrierung ---
    val textHeight = layout.height.toFloat()
    // A box 300 px high holding 200 px of text gets an offset of 50; taller text gives a negative
    // offset and its overflow is cut off by the clip.
    val verticalOffset = (boxH - textHeight) / 2f

    val nativeCanvas = drawContext.canvas.nativeCanvas


    nativeCanvas.save()

    nativeCanvas.rotate(
        textItem.rotation,
        px + boxW / 2f,  // X center
        py + boxH / 2f   // Y center
    )

    // Clipping after the rotation makes the clip turn with the text.
    nativeCanvas.clipRect(px, py, pxr, pyl)

    // Transformation auf Start setzen
    nativeCanvas.translate(px, py + verticalOffset)

    // The stroke is drawn first so the fill covers its inner half and only the outline shows
    // around the glyphs.
    borderLayout.draw(nativeCanvas)
    layout.draw(nativeCanvas)

    nativeCanvas.restore()

    // Auswahlrahmen
    if (selected) {
        drawRect(
            color = Color.Red,
            topLeft = Offset(px, py),
            size = Size(boxW, boxH),
            style = Stroke(
                width = 2.dp.toPx()
            )
        )
    }
}
