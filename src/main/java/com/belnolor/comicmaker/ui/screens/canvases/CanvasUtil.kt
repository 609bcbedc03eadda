/*
 * Renders a comic page into a Compose DrawScope, and renders any draw block into an Android
 * Bitmap. drawManga paints in a fixed order: page fill, then each panel's clipped image, line
 * effect, border and selection outline, then unclipped popup images for all panels, callouts tied
 * to panels, text overlays and a bottom-right watermark, so later layers cover earlier ones. Panel
 * corners are stored on a 0 to 10 grid and scaled to the page size. The same per-panel transform
 * and flip/rotation entries place both the base and the popup image, so the two line up.
 * drawScopeToBitmap supplies an off-screen scope with a white background that a block such as
 * drawManga can paint into.
 */
package com.belnolor.comicmaker.ui.screens.canvases

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Typeface
import android.util.SizeF
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import com.belnolor.comicmaker.models.CalloutModel
import com.belnolor.comicmaker.models.ImageDrawParam
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.models.TextModel

/**
 * Page size passed to drawTextOverlay as its reference frame, independent of the size actually
 * drawn.
 */
val referenceSize = IntSize(1080, 1920)

/**
 * Maps are keyed by panel index. Each imageTransforms entry holds scale, then x and y offsets as
 * fractions of the page size. isExport suppresses the placeholder fill and the selection outline.
 */
fun DrawScope.drawManga(
    layout: MangaLayout,
    images: Map<Int, Bitmap>,
    imageTransforms: Map<Int, Triple<Float, Float, Float>>,
    imageDrawParams: Map<Int, ImageDrawParam>,
    sfx: Map<Int, SFX>,
    selectedPanel: Int? = null,
    targetSize: SizeF? = null,
    callouts: List<CalloutModel>,
    selectedCallout: String?,
    texts: List<TextModel>,
    font: Typeface,
    selectedTextID: String? = null,
    isExport: Boolean,
    popImages: Map<Int, Bitmap>,
    pageColor: Color,
    assetCache: Map<String, ImageBitmap> = emptyMap()
) {

    // targetSize, when given, replaces the scope size for panel geometry and image offsets;
    // callouts and the watermark still use the scope size.
    val actualWidth = targetSize?.width ?: size.width
    val actualHeight = targetSize?.height ?: size.height

    // Draw page background
    drawRect(color = pageColor, size = size)

    // Each panel needs at least one point: points[0] and minOf/maxOf throw on an empty list.
    layout.panels.forEach { panel ->
        val points = panel.points.map { point ->
            Offset(
                x = (point.x / 10f) * actualWidth,
                y = (point.y / 10f) * actualHeight
            )
        }

        // The polygon path is reused for clipping, the line effect, the border and the selection
        // outline.
        val path = Path().apply {
            moveTo(points[0].x, points[0].y)
            points.drop(1).forEach { lineTo(it.x, it.y) }
            close()
        }

        // The bounding box of the polygon sizes and centres the image, so for a slanted panel the
        // image fills the box and the clip trims it.
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        val panelRect = Rect(minX, minY, maxX, maxY)

        val image = images[panel.index]
        val (scale, offsetX, offsetY) = imageTransforms[panel.index] ?: Triple(1f, 0f, 0f)

        if (image != null) {
            val imageAspect = image.width.toFloat() / image.height.toFloat()
            val panelAspect = panelRect.width / panelRect.height

            // Cover fit: the image fills the box on both axes and overflows on one. For a
            // 2000x1000 image (aspect 2) in a 400x400 box (aspect 1), the width is 400*2 = 800 and
            // the height is 400.
            val baseWidth = if (imageAspect > panelAspect) panelRect.height * imageAspect else panelRect.width
            val baseHeight = if (imageAspect > panelAspect) panelRect.height else panelRect.width / imageAspect

            // User scale multiplies the fitted size, so 1.5 turns 800x400 into 1200x600.
            val scaledWidth = baseWidth * scale
            val scaledHeight = baseHeight * scale

            // The image is centred on the box and then shifted by the offset fraction times the
            // page width or height. In the example, left = 200 - 600 + offsetX*width.
            val left = (panelRect.left + panelRect.width / 2) - (scaledWidth / 2) + (offsetX * actualWidth)
            val top = (panelRect.top + panelRect.height / 2) - (scaledHeight / 2) + (offsetY * actualHeight)

            // Truncating to whole pixels can shift the image by up to one pixel.
            val dstSize = IntSize(scaledWidth.toInt(), scaledHeight.toInt())
            val dstOffset = IntOffset(left.toInt(), top.toInt())

            // Rotate around panel center
            val centerX = panelRect.left + panelRect.width / 2
            val centerY = panelRect.top + panelRect.height / 2

            // The clip is applied before the rotation, so it stays aligned to the unrotated panel
            // while the image turns inside it.
            clipPath(path) {            //  Clip image to panel shape
                // Apply flip & rotation
                val drawParams = imageDrawParams[panel.index] ?: ImageDrawParam()
                val rotation = drawParams.rotation
                val flipX = if (drawParams.flipHorizontal) -1f else 1f
                val flipY = if (drawParams.flipVertical) -1f else 1f

                // The flip sits inside the rotation and shares the same pivot, so mirroring
                // happens in the image's own frame before it is turned.
                rotate(rotation, Offset(centerX, centerY)) {
                    scale(flipX, flipY, Offset(centerX, centerY)) {
                        drawImage(
                            image = image.asImageBitmap(),
                            dstOffset = dstOffset,
                            dstSize = dstSize
                        )
                    }
                }
            }

        }
        // Only LineSFX entries are drawn; any other SFX type in the map is ignored here. The
        // effect is drawn after the image, so it covers it.
        val sfxVisual = sfx[panel.index]
        sfxVisual?.let {
            if (it is LineSFX) {
                drawLineSFX(it, path)
            }
        }

        // A bordered panel gets only the border. Otherwise an empty panel gets a translucent gray
        // fill while editing.
        if (panel.border) {
            drawPath(
                path = path,
                color = Color.Black,
                style = Stroke(3f)
            )
        } else if(image == null && !isExport){
            drawPath(
                path = path,
                color = Color.LightGray,
                alpha = 0.4f,
            )
        }
        // The cyan solid stroke goes first and the red dashed stroke over it, so the gaps show
        // cyan: 20 px red, then 10 px cyan.
        if(selectedPanel != null && panel.index == selectedPanel && !isExport) {
            drawPath(
                color = Color.Cyan,
                path = path,
                style = Stroke(
                    width = 23f,
                    miter = 10f,
                )
            )
            drawPath(
                color = Color.Red,
                path = path,
                style = Stroke(
                    width = 23f,
                    miter = 10f,
                    pathEffect =  PathEffect.dashPathEffect(floatArrayOf(20f, 10f), 0f)
                )
            )
        }
    }

    // Draw POPUP images on top
    layout.panels.forEach { panel ->
        val points = panel.points.map { point ->
            Offset(
                x = (point.x / 10f) * actualWidth,
                y = (point.y / 10f) * actualHeight
            )
        }

        // This pass repeats the geometry above after every panel is finished, so a popup image can
        // overlap neighbouring panels.
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        val panelRect = Rect(minX, minY, maxX, maxY)

        val image =  popImages[panel.index]
        // Popup images reuse the base image's transform and draw params for the same index, so
        // they move and turn with it.
        val (scale, offsetX, offsetY) = imageTransforms[panel.index] ?: Triple(1f, 0f, 0f)

        if (image != null) {
            val imageAspect = image.width.toFloat() / image.height.toFloat()
            val panelAspect = panelRect.width / panelRect.height

            val baseWidth = if (imageAspect > panelAspect) panelRect.height * imageAspect else panelRect.width
            val baseHeight = if (imageAspect > panelAspect) panelRect.height else panelRect.width / imageAspect

            val scaledWidth = baseWidth * scale
            val scaledHeight = baseHeight * scale

            val left = (panelRect.left + panelRect.width / 2) - (scaledWidth / 2) + (offsetX * actualWidth)
            val top = (panelRect.top + panelRect.height / 2) - (scaledHeight / 2) + (offsetY * actualHeight)

            val dstSize = IntSize(scaledWidth.toInt(), scaledHeight.toInt())
            val dstOffset = IntOffset(left.toInt(), top.toInt())

            // Apply flip & rotation
            val drawParams = imageDrawParams[panel.index] ?: ImageDrawParam()
            val rotation = drawParams.rotation
            val flipX = if (drawParams.flipHorizontal) -1f else 1f
            val flipY = if (drawParams.flipVertical) -1f else 1f

            // Rotate around panel center
            val centerX = panelRect.left + panelRect.width / 2
            val centerY = panelRect.top + panelRect.height / 2

            // There is no clipPath here, unlike the base image, so the popup extends past the
            // panel outline.
            rotate(rotation, Offset(centerX, centerY)) {
                scale(flipX, flipY, Offset(centerX, centerY)) {
                    drawImage(
                        image = image.asImageBitmap(),
                        dstOffset = dstOffset,
                        dstSize = dstSize
                    )
                }
            }

        }
    }

    /** Draw Callout : **/
    callouts.forEach callout@{ callout ->
        if(callout.associateWithPanel == null) {
            return@callout
        }

        // A callout is skipped when it has no panel or names an index missing from the layout.
        val panel = layout.panels.firstOrNull { p -> p.index == callout.associateWithPanel } ?: return@callout
            // These points scale by the scope size, not actualWidth/actualHeight.
            val points = panel.points.map { point ->
                PointF(
                    ((point.x / 10f) * size.width),
                    ((point.y / 10f) * size.height)
                )
            }
            //  Create clip path
            val path = Path().apply {
                moveTo(points[0].x, points[0].y)
                points.drop(1).forEach { lineTo(it.x, it.y) }
                close()
            }
            // The panel path is handed over so the callout can be clipped or anchored to its
            // panel.
            calloutDrawer(
                callout = callout,
                path = path,
                selectedCallout = selectedCallout,
                assetCache = assetCache
            )

    }
    /** Draw Text : **/
    texts.forEach { text ->
        drawTextOverlay(
            textItem = text,
            selected = text.id == selectedTextID,
            font = font,
            referenceSize = referenceSize,
            isExport = isExport
        )
    }

    val watermarkPaint = Paint().apply {
        color = android.graphics.Color.WHITE
        // On a 1080-wide page the text is 32.4 px high and the padding below is 21.6 px.
        textSize = size.width * 0.03f // ~3% of page width
        typeface = Typeface.create(font, Typeface.BOLD)
        isAntiAlias = true
        alpha = 180 // slight transparency
        // The black shadow keeps the white text readable on light artwork.
        setShadowLayer(4f, 2f, 2f, android.graphics.Color.BLACK)
    }

    val watermarkText = "Made with Komikus"
    val watermarkWidth = watermarkPaint.measureText(watermarkText)

    val padding = size.width * 0.02f
    // Measuring the text right-aligns it against the padded right edge.
    val x = size.width - watermarkWidth - padding
    // drawText takes a baseline, so subtracting the descent keeps the descenders above the bottom
    // padding.
    val y = size.height - watermarkPaint.fontMetrics.descent - padding

    // The native canvas is used because the Compose DrawScope draws no text with an
    // android.graphics.Paint.
    drawContext.canvas.nativeCanvas.drawText(watermarkText, x, y, watermarkPaint)
}

/**
 * Draws off screen at the given pixel size and returns the result as an Android Bitmap.
 */
fun drawScopeToBitmap(
    width: Int,
    height: Int,
    density: Density = Density(1f),
    drawBlock: DrawScope.() -> Unit
): Bitmap {
    val imageBitmap = ImageBitmap(width, height)
    val canvas = Canvas(imageBitmap)

    // draw() sets the draw params on this scope before drawing and puts them back afterwards. The
    // default density of 1 makes dp equal to px.
    val drawScope = CanvasDrawScope()
    // Left-to-right is fixed, so layout-direction-aware drawing in the block cannot mirror.
    val layoutDirection = LayoutDirection.Ltr
    val size = Size(width.toFloat(), height.toFloat())

    // save/restore brackets the draw so no leftover clip or transform remains on the canvas.
    canvas.save()

    drawScope.draw(density, layoutDirection, canvas, size) {
        // The white fill goes first, so drawBlock paints on an opaque page.
        drawRect(
            color = Color.White,
            size = size
        )
        drawBlock()
    }
    canvas.restore()

    return imageBitmap.asAndroidBitmap()
}
