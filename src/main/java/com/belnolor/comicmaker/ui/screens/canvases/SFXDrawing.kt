/*
 * Two DrawScope extensions draw comic effects clipped to a panel path: drawLineSFX draws radiating
 * black lines, and drawCallout draws a speech bubble with a tail and centered text. Each one saves
 * the canvas, intersect-clips to the path, and places all geometry in absolute pixels taken from
 * fractions of path.getBounds(). Each restores the canvas and the saved size in finally, so the
 * clip is dropped even if drawing throws. Their Random instances are seeded from the sfx data, so
 * the same input gives the same strokes on every redraw.
 */
package com.belnolor.comicmaker.ui.screens.canvases

import android.util.Log
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Draws sfx.intensity lines; if intensity is zero or less, the loop never runs and nothing is
 * drawn.
 */
fun DrawScope.drawLineSFX(
    sfx: LineSFX,
    path: Path
) {
    val clipOp = ClipOp.Intersect
    val savedSize = drawContext.size
    val canvas = drawContext.canvas
    canvas.save()
    try {
        // Everything drawn after this point is limited to the inside of the path; the save() above
        // lets restore() remove this clip.
        drawContext.transform.clipPath(path, clipOp = clipOp)
        Log.e("drawLineSFX", "center: ${sfx.center}")
        // The center is a fraction of the bounds: center.x 0.5 with left 100 and right 300 gives
        // 200.
        val centerX = sfx.center.x * (path.getBounds().right - path.getBounds().left) +
            path.getBounds().left
        val centerY = sfx.center.y * (path.getBounds().bottom - path.getBounds().top) +
            path.getBounds().top
        val center = Offset(
            centerX,
            centerY
        )
        var lastLength = 0.1f
        val maxComicSize =
            maxOf(
                path.getBounds().bottom - path.getBounds().top,
                path.getBounds().right - path.getBounds().left
            )
        val r = Random(sfx.center.hashCode().toLong())
        for (i in 0 until sfx.intensity) {
            // The start radius alternates between 0.15 and 0.1, beginning with 0.15, so
            // neighbouring lines start at staggered distances.
            lastLength = if (lastLength == 0.1f) {
                0.15f
            } else {
                0.1f
            }
            val distanceFromCenter =
                lastLength * maxComicSize + sfx.distance * maxComicSize
            val angle = (i * (sfx.angleRange / sfx.intensity)) + (r.nextFloat()
                .times((sfx.angleRange / sfx.intensity)) * 0.3f)
            val angleRad = Math.toRadians(angle.toDouble())
            // Jitter is 0 to intensity-1 over 500 of the larger bounds side: with intensity 50 and
            // a side of 1000, it is up to 98 px.
            val startJitter = r.nextInt(sfx.intensity) / 500f * maxComicSize
            val start = Offset(
                center.x + cos(angleRad).toFloat() * (distanceFromCenter + startJitter),
                center.y + sin(angleRad).toFloat() * (distanceFromCenter + startJitter)
            )
            Log.e("DRAW", "start: $start")
            // The end point lies about 60,000 px out along the angle, so the clip cuts each line
            // at the path edge.
            val end = Offset(
                center.x + cos(angleRad).toFloat() * ((r.nextFloat() + 600) * 100),
                center.y + sin(angleRad).toFloat() * ((r.nextFloat() + 600) * 100)
            )
            drawLine(
                color = Color.Black.copy(alpha = if (sfx.fade) {
                    // With fade on, alpha ranges from 0.51 to 1.0.
                    1f - r.nextInt(0, 50)/100f
                } else {
                    1f
                }),
                start = start,
                end = end,
                strokeWidth = (r.nextFloat() + 0.5f) * sfx.thickness,
                cap = StrokeCap.Square
            )
        }
    } finally {
        canvas.restore()
        drawContext.size = savedSize
    }
}

/**
 * Positions are fractions of the bounds; the bubble width is a fraction of the panel width.
 */
fun DrawScope.drawCallout(
    sfx: ChatCalloutSFX,
    path: Path
) {
    val clipOp = ClipOp.Intersect
    val savedSize = drawContext.size
    val canvas = drawContext.canvas
    canvas.save()
    try {
        drawContext.transform.clipPath(path, clipOp = clipOp)
        val speakerX = path.getBounds().left +
            (path.getBounds().right - path.getBounds().left) * sfx.centerX
        val speakerY = path.getBounds().top +
            (path.getBounds().bottom - path.getBounds().top) * sfx.centerY

        // Bubble center in absolute coords
        val bubbleCX = path.getBounds().left +
            (path.getBounds().right - path.getBounds().left) * sfx.bubbleCentreX
        val bubbleCY = path.getBounds().top +
            (path.getBounds().bottom - path.getBounds().top) * sfx.bubbleCentreY

        // Bubble dimensions in absolute pixels, derived from the comic width
        val comicW = path.getBounds().right - path.getBounds().left
        val bubbleW = comicW * sfx.bubbleSize // bubbleSize = fraction of comic width for bubble width
        // For example, bubbleSize 0.4 on a 500 px panel gives bubbleW 200, and ratio 2 makes it
        // 100 tall.
        val bubbleH = bubbleW / sfx.ratio
        val bubbleRect = Rect(
            bubbleCX - bubbleW / 2,
            bubbleCY - bubbleH / 2,
            bubbleCX + bubbleW / 2,
            bubbleCY + bubbleH / 2
        )

        // --- Draw tail pointing from bubble edge toward speaker ---
        val angle = atan2(bubbleCY - speakerY, bubbleCX - speakerX)

        // Point where the tail meets the bubble edge (along the angle line)
        val edgeOffsetX = bubbleW / 2.1f * cos(angle.toDouble()).toFloat()
        val edgeOffsetY = bubbleH / 2.1f * sin(angle.toDouble()).toFloat()
        val tailAttachX = bubbleCX - edgeOffsetX
        val tailAttachY = bubbleCY - edgeOffsetY

        // Both base corners sit 18 px from the attach point, turned ±0.3 rad from the direction
        // into the bubble.
        val spreadRad = 0.3f
        val tailBase = 18f
        val tailPath = Path().apply {
            moveTo(speakerX, speakerY)
            lineTo(
                tailAttachX + cos(angle + spreadRad) * tailBase,
                tailAttachY + sin(angle + spreadRad) * tailBase
            )
            lineTo(
                tailAttachX + cos(angle - spreadRad) * tailBase,
                tailAttachY + sin(angle - spreadRad) * tailBase
            )
            close()
        }

        // --- Draw bubble shape ---
        val bubblePath = Path()
        // Below 6 anchors the bubble is a plain oval; from 6 up it gets a wavy outline.
        if (sfx.bubbleCount < 6) {
            bubblePath.addOval(bubbleRect)
        } else {
            val rect = bubbleRect
            val cx = rect.center.x
            val cy = rect.center.y
            val radiusX = (rect.right - rect.left) / 2
            val radiusY = (rect.bottom - rect.top) / 2

            // Smooth wavy bezier through bubbleCount anchor points
            val count = sfx.bubbleCount
            // For example, 8 anchors give 45 degrees per segment.
            val step = 360f / count
            val random = Random(sfx.text.hashCode()) // deterministic per-text

            bubblePath.moveTo(
                cx + radiusX * cos(0f.toRadians()).toFloat(),
                cy + radiusY * sin(0f.toRadians()).toFloat()
            )

            for (i in 0 until count) {
                val a1 = i * step
                val a2 = (i + 1) * step
                // The scale factors of 1.0 to 1.15 push the outline outward, so it can extend past
                // bubbleRect by up to 15%.
                val w1 = 1f + random.nextFloat() * 0.15f
                val w2 = 1f + random.nextFloat() * 0.15f

                // Control point at the current anchor, end point halfway to the next anchor
                val mx = cx + radiusX * w1 * cos(a1.toRadians()).toFloat()
                val my = cy + radiusY * w1 * sin(a1.toRadians()).toFloat()
                val ax = cx + radiusX * w2 * cos(a2.toRadians()).toFloat()
                val ay = cy + radiusY * w2 * sin(a2.toRadians()).toFloat()

                // Each curve ends midway to the next anchor, and close() joins the last curve back
                // to the start point at 0 degrees.
                bubblePath.quadraticBezierTo(mx, my, (mx + ax) / 2, (my + ay) / 2)
            }
            bubblePath.close()
        }


        // Draw tail then bubble (bubble drawn on top to hide the tail base)
        drawPath(tailPath, Color.White)
        // Each shape is filled white, then outlined black; the bubble is drawn last so it covers
        // the tail base.
        drawPath(tailPath, Color.Black, style = Stroke(width = 3f))
        drawPath(bubblePath, Color.White)
        drawPath(bubblePath, Color.Black, style = Stroke(width = 3f))

        // --- Draw text centered in bubble ---
        drawContext.canvas.nativeCanvas.apply {
            val textPaint = androidx.compose.ui.graphics.Paint().asFrameworkPaint().apply {
                isAntiAlias = true
                color = android.graphics.Color.BLACK
                // The text size is 12% of the bubble height: a bubbleH of 100 gives 12 px text and
                // a 15.6 px line height.
                textSize = bubbleH * 0.12f
                textAlign = android.graphics.Paint.Align.CENTER
            }
            val lines = sfx.text.split("\n")
            val lineHeight = textPaint.textSize * 1.3f
            // This centers the block of lines vertically, and textSize/3 drops the baseline: 3
            // lines at bubbleCY 200 give a first baseline of 200 - 15.6 + 4 = 188.4.
            val firstLineY = bubbleCY - (lines.size - 1) * lineHeight / 2 + textPaint.textSize / 3
            lines.forEachIndexed { index, line ->
                drawText(line, bubbleCX, firstLineY + index * lineHeight, textPaint)
            }
        }
    } finally {
        canvas.restore()
        drawContext.size = savedSize
    }
}

/**
 * Converts degrees to radians in Float.
 */
private fun Float.toRadians() = this / 180f * Math.PI.toFloat()

/**
 * A string of dash-prefixed items separated by newlines.
 */
val t = "\n- vector based \n- shounen manga effect\n- shoujo manga effect\n- Black and white\n- Cartoonize\n--> AnimeGanv3\n- Pencilize\n\n"
