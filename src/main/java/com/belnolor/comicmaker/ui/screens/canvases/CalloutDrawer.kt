/*
 * Draws one callout image into a DrawScope, placed relative to the bounds of a panel path. The
 * image comes from the asset cache when the callout names an asset; otherwise the colorized SVG is
 * rendered to a bitmap. A matrix then moves it to its origin point, rotates it, applies any flips
 * and scales it uniformly. A red outline marks the selected callout, and clipInPanel limits
 * drawing to the path. Nothing is drawn if the cached asset is absent, the SVG fails to parse, or
 * neither source is set.
 */
package com.belnolor.comicmaker.ui.screens.canvases

import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import com.caverock.androidsvg.SVG
import com.belnolor.comicmaker.models.CalloutModel
import kotlin.math.max
import kotlin.math.min
import kotlin.runCatching

fun DrawScope.calloutDrawer(
    callout: CalloutModel,
    path: Path,
    selectedCallout: String?,
    assetCache: Map<String, ImageBitmap>
) {
    val pathBoundingBox = path.getBounds()

    // Example: size 0.25 on an 800x600 area gives 0.25 * 600 = 150px.
    val size = callout.drawParams.size * min(this.size.width, this.size.height) // Callout size relative to the smaller side of the drawing area
    val originX = pathBoundingBox.left + (pathBoundingBox.right - pathBoundingBox.left) * callout.drawParams.centerX // Horizontal center within the path's bounds
    val originY = pathBoundingBox.top + (pathBoundingBox.bottom - pathBoundingBox.top) * callout.drawParams.centerY // Vertical center within the path's bounds

    // An asset takes precedence over the SVG; a cache miss skips this callout entirely.
    val imageBitmap = if (callout.elementAsset != null) {
        assetCache[callout.elementAsset] ?: return
    } else {
        if (callout.colorizedSVG != null) {
            // Parse errors are swallowed, and the callout is then skipped.
            val svg = runCatching { SVG.getFromString(callout.colorizedSVG) }.getOrNull() ?: return
            val picture = svg.renderToPicture()
            // Each side is at least 10px, so the bitmap is never empty and the 1px crop below
            // still leaves at least 8x8.
            val bitmap = Bitmap.createBitmap(
                picture.width.coerceAtLeast(10),
                picture.height.coerceAtLeast(10),
                Bitmap.Config.ARGB_8888
            )

            val svgCanvas = AndroidCanvas(bitmap)
            svgCanvas.drawPicture(picture)
            // Trims 1px from every edge; for example, a 200x100 render becomes 198x98.
            val crop = Bitmap.createBitmap(
                bitmap,
                1,
                1,
                bitmap.width - 2,
                bitmap.height - 2
            )

            crop.asImageBitmap()
        } else {
            return
        }
    }
    // Compose Matrix operations post-multiply, so on the image they take effect in reverse order:
    // centering first, then scaling, flipping and rotating, and moving to the origin last.
    val matrix = Matrix()

    matrix.translate(originX, originY)
    matrix.rotateZ(callout.drawParams.rotation)

    if (callout.drawParams.flipHorizontally) {
        matrix.scale(-1f, 1f)
    }

    if (callout.drawParams.flipVertically) {
        matrix.scale(1f, -1f)
    }

    // The longer side is scaled to size; for example, size 150 with a 300x200 image gives a factor
    // of 0.5, so it is drawn at 150x100.
    matrix.scale(
        size / max(imageBitmap.width, imageBitmap.height),
        size / max(imageBitmap.width, imageBitmap.height)
    )
    // Centering the image on (0,0) makes rotation and flips pivot around its middle.
    matrix.translate(-imageBitmap.width / 2f, -imageBitmap.height / 2f)

    val content: DrawScope.() -> Unit = {
        withTransform({
            transform(matrix)
        }) {
            drawImage(
                imageBitmap,
            )

            // The outline is drawn in image coordinates, so it follows the rotation and flips, and
            // its 6f stroke is scaled with the image.
            if (callout.id == selectedCallout) {
                drawRect(
                    color = Color.Red.copy(alpha = 0.8f),
                    size = Size(imageBitmap.width.toFloat(), imageBitmap.height.toFloat()),
                    style = Stroke(width = 6f)
                )
            }
        }
    }

    // Intersecting with the path hides any part of the callout that falls outside the panel.
    if (callout.drawParams.clipInPanel) {
        clipPath(path, ClipOp.Intersect, content)
    } else {
        content()
    }
}
