/*
 * Draws one line of text centred in a Canvas as outlined lettering. A single Android Paint is set
 * up once, then drawn twice at the same point: first as a stroke in strokeColor, then as a fill in
 * fillColor, so the fill covers the inner part of the outline.
 */
package com.belnolor.comicmaker.ui.compose

import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
fun StrokeText(
    text: String,
    fontSize: TextUnit = 40.sp,
    fontWeight: FontWeight = FontWeight.Bold,
    fillColor: Color = Color.Black,
    strokeColor: Color = Color.White,
    strokeWidth: Float = 8f,
    font: Typeface,
) {
    Canvas(modifier = Modifier
        .wrapContentSize()) {

        val paint = Paint().asFrameworkPaint().apply {
            isAntiAlias = true
            textAlign = android.graphics.Paint.Align.CENTER
            // toPx converts sp to pixels using the density of this draw scope.
            textSize = fontSize.toPx()
            this.strokeWidth = strokeWidth
            this.typeface = font
        }

        val x = size.width / 2
        // Offsetting the baseline by half of descent+ascent centres the glyph box vertically; for
        // example, ascent -30 and descent 10 give y = height/2 + 10.
        val y = size.height / 2 - (paint.descent() + paint.ascent()) / 2

        // Vẽ viền
        paint.apply {
            style = android.graphics.Paint.Style.STROKE
            color = strokeColor.toArgb()
        }
        drawContext.canvas.nativeCanvas.drawText(text,
            x,
            y,
            paint
        )


        // Vẽ chữ
        paint.apply {
            // The fill comes second so it sits on top of the stroke, which is centred on the glyph
            // edges.
            style = android.graphics.Paint.Style.FILL
            color = fillColor.toArgb()
        }
        drawContext.canvas.nativeCanvas.drawText(text,
            x,
            y,
            paint
        )

    }
}
