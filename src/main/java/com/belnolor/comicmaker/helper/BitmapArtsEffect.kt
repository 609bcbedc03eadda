package com.belnolor.comicmaker.helper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import androidx.core.graphics.createBitmap
import androidx.core.graphics.scale
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * With scaleFactor below 1, dots are drawn on a smaller copy and the result is scaled back to the
 * source size. Values of 1 or more never upscale. The source is never recycled here.
 */
fun halftoneDotsEffect(
    source: Bitmap,
    dotSize: Int = 6,
    contrast: Float = 1.5f,
    angle: Float = 45f,
    scaleFactor: Float = 1.0f
): Bitmap {
    val scaledSource = if (scaleFactor < 1.0f) {
        val w = (source.width * scaleFactor).toInt().coerceAtLeast(1)
        val h = (source.height * scaleFactor).toInt().coerceAtLeast(1)
        source.scale(w, h)
    } else source

    val width = scaledSource.width
    val height = scaledSource.height
    // This is a desaturated copy, so the brightness formula below sees equal R, G and B.
    val graySource = createBitmap(width, height)
    val canvasGray = Canvas(graySource)
    val paintTemp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
    }
    canvasGray.drawBitmap(scaledSource, 0f, 0f, paintTemp)

    val result = createBitmap(width, height)
    val canvas = Canvas(result)
    // A white base keeps areas without dots white.
    canvas.drawColor(Color.WHITE)

    val pixels = IntArray(width * height)
    graySource.getPixels(pixels, 0, width, 0, 0, width, height)

    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.BLACK
    }

    // Prepare rotation parameters
    val theta = Math.toRadians(angle.toDouble())
    val cosA = cos(theta)
    val sinA = sin(theta)
    val xCenter = width / 2f
    val yCenter = height / 2f

    // Expand the loop range to ensure the rotated image is fully covered: at any angle the
    // longer side reaches past the half diagonal in both directions.
    val reach = maxOf(width, height)
    for (y in -reach until reach step dotSize) {
        for (x in -reach until reach step dotSize) {
            // Rotate the grid coordinates around the image center
            val rotatedX = (x * cosA - y * sinA + xCenter).toInt()
            val rotatedY = (x * sinA + y * cosA + yCenter).toInt()

            // Grid points rotated outside the image are skipped.
            if (rotatedX !in 0..<width || rotatedY !in 0..<height) continue

            // Sample the color/gray at the rotated position
            val pixel = pixels[rotatedY * width + rotatedX]

            // Calculate brightness (0-255)
            val gray =
                0.299f * Color.red(pixel) + 0.587f * Color.green(pixel) + 0.114f * Color.blue(pixel)

            // Map gray to radius: Darker (0) = 1.0, Brighter (255) = 0.0
            val darkness = 1f - (gray / 255f)
            // For example, dotSize 6, gray 64 and contrast 1.5 give darkness 0.749, 0.749^1.5 =
            // 0.648, and radius 3 × 0.648 ≈ 1.94.
            var dotRadius = (dotSize / 2f) * darkness.pow(contrast)

            // Dots of radius 0.5 or less are dropped, so near-white areas stay blank.
            if (dotRadius > 0.5f) {
                // Draw the circle at the rotated position
                canvas.drawCircle(rotatedX.toFloat(), rotatedY.toFloat(), dotRadius, paint)
            }
        }
    }

    graySource.recycle()
    // Only a scaled copy is recycled, never the caller's bitmap.
    if (scaledSource != source) scaledSource.recycle()

    return if (scaleFactor < 1.0f) {
        val finalResult = result.scale(source.width, source.height)
        result.recycle()
        finalResult
    } else {
        result
    }
}

/**
 * Each pixel takes the average colour of the most frequent brightness bucket in a (2·brushSize+1)²
 * window, clipped at the edges. colorLevels must be at least 1, or coerceIn throws.
 */
fun oilPaintingEffect(
    source: Bitmap,
    brushSize: Int = 4,
    colorLevels: Int = 32,
    scaleFactor: Float = 1.0f
): Bitmap {
    val scaledSource = if (scaleFactor < 1.0f) {
        val w = (source.width * scaleFactor).toInt().coerceAtLeast(1)
        val h = (source.height * scaleFactor).toInt().coerceAtLeast(1)
        source.scale(w, h)
    } else source

    val width = scaledSource.width
    val height = scaledSource.height
    val sourcePixels = IntArray(width * height)
    scaledSource.getPixels(sourcePixels, 0, width, 0, 0, width, height)

    val resultBitmap = createBitmap(width, height)
    val resultPixels = IntArray(width * height)

    val intensityCount = IntArray(colorLevels)
    val sumRed = IntArray(colorLevels)
    val sumGreen = IntArray(colorLevels)
    val sumBlue = IntArray(colorLevels)

    for (y in 0 until height) {
        for (x in 0 until width) {
            // Bucket arrays are reused across pixels, so they are cleared each time.
            intensityCount.fill(0)
            sumRed.fill(0)
            sumGreen.fill(0)
            sumBlue.fill(0)

            val startY = (y - brushSize).coerceAtLeast(0)
            val endY = (y + brushSize).coerceAtMost(height - 1)
            val startX = (x - brushSize).coerceAtLeast(0)
            val endX = (x + brushSize).coerceAtMost(width - 1)

            for (ky in startY..endY) {
                for (kx in startX..endX) {
                    val pixel = sourcePixels[ky * width + kx]
                    val r = Color.red(pixel)
                    val g = Color.green(pixel)
                    val b = Color.blue(pixel)

                    val brightness = (r + g + b) / 3f
                    // Quantize the brightness into one of colorLevels buckets
                    val intensity =
                        ((colorLevels - 1) * brightness / 255f).toInt().coerceIn(0, colorLevels - 1)

                    intensityCount[intensity]++
                    sumRed[intensity] += r
                    sumGreen[intensity] += g
                    sumBlue[intensity] += b
                }
            }

            var maxIntensity = 0
            var maxCount = 0
            for (i in 0 until colorLevels) {
                // Strict > means ties go to the lowest bucket.
                if (intensityCount[i] > maxCount) {
                    maxCount = intensityCount[i]
                    maxIntensity = i
                }
            }

            // The window always holds the pixel itself, so maxCount is at least 1. The coercions
            // only guard the division and the channel range.
            val finalR = (sumRed[maxIntensity] / maxCount.coerceAtLeast(1)).coerceIn(0, 255)
            val finalG = (sumGreen[maxIntensity] / maxCount.coerceAtLeast(1)).coerceIn(0, 255)
            val finalB = (sumBlue[maxIntensity] / maxCount.coerceAtLeast(1)).coerceIn(0, 255)

            resultPixels[y * width + x] = Color.rgb(finalR, finalG, finalB)
        }
    }

    resultBitmap.setPixels(resultPixels, 0, width, 0, 0, width, height)

    if (scaledSource != source) scaledSource.recycle()

    return if (scaleFactor < 1.0f) {
        val finalResult = resultBitmap.scale(source.width, source.height)
        resultBitmap.recycle()
        finalResult
    } else {
        resultBitmap
    }
}

/**
 * Each channel is posterised to `level` steps (level must be at least 2), and pixels whose Sobel
 * edge strength exceeds edgeThreshold are drawn black. With scaleFactor below 1 the work is done on
 * a smaller copy and the result is scaled back to the source size. The source is never recycled
 * here.
 */
fun cartoonizeBitmapFast(
    source: Bitmap,
    level: Int = 8,
    edgeThreshold: Int = 80,
    scaleFactor: Float = 1.0f
): Bitmap {
    val scaledSource = if (scaleFactor < 1.0f) {
        val w = (source.width * scaleFactor).toInt().coerceAtLeast(1)
        val h = (source.height * scaleFactor).toInt().coerceAtLeast(1)
        source.scale(w, h)
    } else source

    val width = scaledSource.width
    val height = scaledSource.height
    val sourcePixels = IntArray(width * height)
    scaledSource.getPixels(sourcePixels, 0, width, 0, 0, width, height)
    val gray = grayOf(sourcePixels)

    val resultBitmap = createBitmap(width, height)
    val resultPixels = IntArray(width * height)
    // For example, level 4 gives steps of 85, so a channel of 100 becomes 85.
    val step = 255f / (level - 1)

    for (y in 0 until height) {
        for (x in 0 until width) {
            if (sobelMagnitude(gray, width, height, x, y) > edgeThreshold) {
                resultPixels[y * width + x] = Color.BLACK
                continue
            }
            val pixel = sourcePixels[y * width + x]
            val r = ((Color.red(pixel) / step).roundToInt() * step).toInt().coerceIn(0, 255)
            val g = ((Color.green(pixel) / step).roundToInt() * step).toInt().coerceIn(0, 255)
            val b = ((Color.blue(pixel) / step).roundToInt() * step).toInt().coerceIn(0, 255)
            resultPixels[y * width + x] = Color.rgb(r, g, b)
        }
    }

    resultBitmap.setPixels(resultPixels, 0, width, 0, 0, width, height)

    if (scaledSource != source) scaledSource.recycle()

    return if (scaleFactor < 1.0f) {
        val finalResult = resultBitmap.scale(source.width, source.height)
        resultBitmap.recycle()
        finalResult
    } else {
        resultBitmap
    }
}

/**
 * Black lines on white: a pixel whose Sobel edge strength exceeds edgeThreshold is darkened by
 * that strength times contrast, every other pixel stays white. With scaleFactor below 1 the work
 * is done on a smaller copy and the result is scaled back to the source size. The source is never
 * recycled here.
 */
fun mangaLineArtEffect(
    source: Bitmap,
    edgeThreshold: Int = 80,
    contrast: Float = 1.5f,
    scaleFactor: Float = 1.0f
): Bitmap {
    val scaledSource = if (scaleFactor < 1.0f) {
        val w = (source.width * scaleFactor).toInt().coerceAtLeast(1)
        val h = (source.height * scaleFactor).toInt().coerceAtLeast(1)
        source.scale(w, h)
    } else source

    val width = scaledSource.width
    val height = scaledSource.height
    val sourcePixels = IntArray(width * height)
    scaledSource.getPixels(sourcePixels, 0, width, 0, 0, width, height)
    val gray = grayOf(sourcePixels)

    val resultBitmap = createBitmap(width, height)
    val resultPixels = IntArray(width * height)

    for (y in 0 until height) {
        for (x in 0 until width) {
            val edge = sobelMagnitude(gray, width, height, x, y)
            // For example, edge 120 with contrast 1.5 gives ink 180 and a gray of 75.
            val ink = if (edge > edgeThreshold) (edge * contrast).toInt().coerceIn(0, 255) else 0
            val v = 255 - ink
            resultPixels[y * width + x] = Color.rgb(v, v, v)
        }
    }

    resultBitmap.setPixels(resultPixels, 0, width, 0, 0, width, height)

    if (scaledSource != source) scaledSource.recycle()

    return if (scaleFactor < 1.0f) {
        val finalResult = resultBitmap.scale(source.width, source.height)
        resultBitmap.recycle()
        finalResult
    } else {
        resultBitmap
    }
}

// Brightness (0-255) of each pixel, weighted as in halftoneDotsEffect.
private fun grayOf(pixels: IntArray): FloatArray = FloatArray(pixels.size) { i ->
    val pixel = pixels[i]
    0.299f * Color.red(pixel) + 0.587f * Color.green(pixel) + 0.114f * Color.blue(pixel)
}

// Sobel gradient magnitude at (x, y); neighbours outside the image are clamped to the border.
private fun sobelMagnitude(gray: FloatArray, width: Int, height: Int, x: Int, y: Int): Float {
    fun g(dx: Int, dy: Int): Float {
        val px = (x + dx).coerceIn(0, width - 1)
        val py = (y + dy).coerceIn(0, height - 1)
        return gray[py * width + px]
    }
    val gx = (g(1, -1) + 2 * g(1, 0) + g(1, 1)) - (g(-1, -1) + 2 * g(-1, 0) + g(-1, 1))
    val gy = (g(-1, 1) + 2 * g(0, 1) + g(1, 1)) - (g(-1, -1) + 2 * g(0, -1) + g(1, -1))
    return sqrt(gx * gx + gy * gy)
}
