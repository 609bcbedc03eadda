package com.belnolor.comicmaker.helper

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.applyCanvas
import androidx.core.graphics.createBitmap

import com.caverock.androidsvg.SVG
import com.belnolor.comicmaker.aitools.ArtTransfer
import com.belnolor.comicmaker.models.CalloutModel
import com.belnolor.comicmaker.models.ImageDrawParam
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.models.TextModel
import com.belnolor.comicmaker.ui.screens.canvases.LineSFX
import com.belnolor.comicmaker.ui.screens.canvases.SFX
import com.belnolor.comicmaker.ui.screens.canvases.drawManga
import com.belnolor.comicmaker.ui.screens.canvases.drawScopeToBitmap

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun calculateExportSize(sizePreset: String, ratio: Float): Pair<Int, Int> {
    val height = when (sizePreset) {
        "2K" -> 1440
        "4K" -> 2160
        else -> 1080     // 1080p or fallback
    }
    // The result is truncated: 1080 × 1.5 gives 1620, and a ratio of 0 gives a width of 0.
    val width = (height * ratio).toInt()
    return Pair(height, width)
}

/**
 * Exports the manga layout as an image and saves it to the device's Pictures gallery.
 * @param context Application context used to access the ContentResolver.
 * @param layout The selected MangaLayout blueprint.
 * @param images Map of cached bitmaps corresponding to the layout's image configurations.
 * @param transforms Map of panel-specific image transformations.
 * @param imageDrawParams Map of image-specific draw parameters.
 * @param sfx Map of sound effects drawn on panels.
 * @param callouts List of floating sticker callout models.
 * @param sizePreset The target output resolution preset (1080p, 2K, or 4K).
 * @param format The output format (JPG or PNG).
 * @param texts List of text models to render.
 * @param font Default font for rendering text.
 * @param artTransfer Art transfer model for applying style filters to the export.
 * @param pageColor Background color of the exported page.
 * @return The [Uri] of the saved image, or null if the gallery entry could not be created.
 */
suspend fun exportMangaToGallery(
    context: Context,
    layout: MangaLayout,
    images: Map<Int, Bitmap>,
    imagesPop: Map<Int, Bitmap>,
    transforms: Map<Int, Triple<Float, Float, Float>>,
    imageDrawParams: Map<Int, com.belnolor.comicmaker.models.ImageDrawParam>,
    sfx: Map<Int, SFX>,
    callouts: List<CalloutModel>,
    sizePreset: String,
    format: String,
    offset: Float = 0f,
    texts: List<TextModel>,
    font: Typeface,
    artTransfer: ArtTransfer,
    pageColor: Color,
    aspectRatio: Float
): Uri? = withContext(Dispatchers.IO) {
    // The preset value is the first component, its scaled counterpart the second
    val (targetHeight, targetWidth) = calculateExportSize(sizePreset, aspectRatio)

    val artisticImages = getArtisticImages(images, imageDrawParams, artTransfer)

    val bmp = drawScopeToBitmap(targetWidth, targetHeight) {
        drawManga(
            layout = layout,
            images = artisticImages,
            imageTransforms = transforms,
            imageDrawParams = imageDrawParams,
            sfx = sfx,
            callouts = callouts,
            selectedCallout = null,
            texts = texts,
            font = font,
            isExport = true,
            popImages = imagesPop,
            pageColor = pageColor
        )
    }

    val mime = if (format == "PNG") "image/png" else "image/jpeg"
    val timestamp = System.currentTimeMillis()
    val fileName = "MangaExport_$timestamp.${format.lowercase()}"

    val contentValues = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
    }

    val resolver = context.contentResolver
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

    // When no gallery entry is created, nothing is written and null is returned.
    uri?.let {
        resolver.openOutputStream(it)?.use { outputStream ->
            val compressFormat =
                if (format == "PNG") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            // Bitmap.compress ignores the quality value for PNG, which is lossless.
            bmp.compress(compressFormat, 95, outputStream)
        }
    }

    uri
}

/**
 * Draws radiating speed lines for a line SFX, clipped to the given path.
 */
fun Canvas.drawLineSFX(sfx: LineSFX, path: Path) {
    val paint = Paint().apply {
        this.style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }

    // The clip is undone by restore() after the loop, so later drawing is not confined to this
    // panel.
    save()
    clipPath(path)
    val b = RectF()
    path.computeBounds(b, true)
    val dWidthBounds = max(b.height(), b.width())

    val centerX = b.left + b.width() * sfx.center.x
    val centerY = b.top + b.height() * sfx.center.y
    // Seeding from the center's hash means the same center redraws the same jitter, widths and
    // alpha every frame.
    val seed = sfx.center.hashCode().toLong()
    val random = Random(seed)

    val intensity = sfx.intensity
    val average = sfx.angleRange / intensity
    var toAdd = 0.1f
    // Start radii alternate between 0.15 and 0.1 of the larger bound, starting at 0.15, so
    // neighbouring lines are staggered.
    for (i in 0..<(intensity)) {

        //Setup the main parameter we need to draw
        //creating the distance of starting point and end point lines
        if (toAdd == 0.1f) {
            toAdd = 0.15f
        } else {
            toAdd = 0.1f
        }
        // With bounds 400, toAdd 0.1 and distance 0.2, the start radius is 40 + 80 = 120.
        val r = dWidthBounds * toAdd + sfx.distance * dWidthBounds
        val angle = i * average + random.nextFloat() * average * 0.3f
        val angleRadians = Math.toRadians(angle.toDouble())
        val cosTheta = cos(angleRadians).toFloat()
        val sinTheta = sin(angleRadians).toFloat()
        // nextInt needs intensity above zero; jitter reaches (intensity - 1) / 500 of the bound,
        // e.g. 49/500 × 400 = 39.2 for intensity 50.
        val xDiff = dWidthBounds * (random.nextInt(intensity) / 500f)


        //Drawing, end x and y is depend on the angle, but the scale is make such if is not too short
        val startX = centerX + (r + xDiff) * cosTheta
        val startY = centerY + (r + xDiff) * sinTheta
        // The end point sits 60000 to 60100 px from the center, far beyond any panel, so every
        // line runs out to the clip edge.
        val endX = centerX + (random.nextFloat() + 600f) * 100f * cosTheta
        val endY = centerY + sinTheta * ((random.nextFloat() + 600f) * 100f)

        // With fade on, alpha falls between 0.51 and 1.0; otherwise lines are opaque.
        paint.color = Color.Black.copy(
            if (sfx.fade)
                1 - random.nextInt(0, 50).let { it / 100f }
            else 1f
        )
            .toArgb()
        // Stroke width varies from 0.5 to 1.5 times the configured thickness.
        paint.strokeWidth = sfx.thickness * (random.nextFloat() + 0.5f)
        paint.strokeCap = Paint.Cap.SQUARE

        drawLine(startX, startY, endX, endY, paint)

    }
    restore()
}

/**
 * Draws a callout's asset image or SVG onto the canvas, positioned relative to the bounds of the path.
 */
fun Canvas.calloutDrawer(context: Context, callout: CalloutModel, path: Path) {
    val b = RectF()
    path.computeBounds(b, true)
    // Size is a fraction of the canvas's shorter side, not of the panel.
    val calloutScale = callout.drawParams.size * min(width, height)

    val x = b.left + callout.drawParams.centerX * b.width()
    val y = b.top + callout.drawParams.centerY * b.height()

    // An asset path takes precedence over calloutSVG; with neither, nothing is drawn.
    val bitmap = if (callout.elementAsset != null) {
        try {
            val inputStream = context.assets.open(callout.elementAsset!!)
            val decoded = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            decoded
        } catch (e: Exception) {
            // Returning before save() leaves the canvas save stack unchanged.
            return
        }
    } else {
        callout.calloutSVG?.let { svgStr ->
            val svg = runCatching {
                SVG.getFromString(svgStr)
            }.getOrNull() ?: return
            // The bitmap is made at least 8×8 px, because an empty picture would give a zero-sized
            // bitmap.
            val picture = svg.renderToPicture()

            createBitmap(
                picture.width.coerceAtLeast(8),
                picture.height.coerceAtLeast(8),
            ).applyCanvas { drawPicture(picture) }
        } ?: return
    }

    // Apply Matrix for scaling and rotations
    save()

    val dim = maxOf(bitmap.width, bitmap.height).toFloat()

    val matrix = Matrix()
    // Centering on the origin first makes flips and rotation pivot on the bitmap's middle before
    // the final move to (x, y).
    matrix.postTranslate(-bitmap.width / 2f, -bitmap.height / 2f)

    // Scaling by the longer side makes it equal calloutScale: a 200×100 bitmap with calloutScale
    // 300 scales by 1.5 to 300×150.
    val baseScale = calloutScale / dim
    matrix.postScale(
        if (callout.drawParams.flipHorizontally) -baseScale else baseScale,
        if (callout.drawParams.flipVertically) -baseScale else baseScale
    )

    matrix.postRotate(callout.drawParams.rotation)
    matrix.postTranslate(x, y)

    if (callout.drawParams.clipInPanel) {
        val tempSave = save()
        // The panel is clipped before the matrix applies, so the clip stays on the panel.
        clipPath(path)
        concat(matrix)
        drawBitmap(bitmap, 0f, 0f, null)
        // The panel clip and the matrix are both dropped here, before the outer restore().
        restoreToCount(tempSave)
    } else {
        concat(matrix)
        drawBitmap(bitmap, 0f, 0f, null)
    }

    restore()
}
