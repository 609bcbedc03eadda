/*
 * Removes the background of a bitmap by estimating depth with the model loaded under the name
 * "midas" and erasing pixels judged far away. initializeModel downloads the model if needed and
 * then loads it into midasModel. Until that succeeds, removeBackground returns its input
 * unchanged. Each call scales the image to 256×256 and runs the model. It then turns the
 * normalized depth into a soft grayscale mask at the input's size, and applyMask erases through
 * that mask with DST_OUT, optionally drawing a white ring first.
 */
package com.belnolor.comicmaker.aitools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Build
import androidx.core.graphics.createBitmap
import androidx.core.graphics.get
import androidx.core.graphics.red
import androidx.core.graphics.scale
import androidx.core.graphics.set

import com.google.ai.edge.litert.Accelerator
import com.google.ai.edge.litert.CompiledModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.sqrt

class BackgroundRemoverHelper(val context: Context) {
    private val modelLoader = RemoteAssetsLoader(context)
    /**
     * Written by load, possibly on the thread that finished the download, and read by callers on
     * other threads.
     */
    @Volatile private var midasModel: CompiledModel? = null

    val isRemoveBackgroundFeatureReady: Boolean
        get() = midasModel != null

    /**
     * After a download, load runs from invokeOnCompletion, which fires when the job ends whether
     * it succeeded or failed. When the model is already present, load runs directly on the
     * caller's thread.
     */
    fun initializeModel() {
        if (!modelLoader.isModelReady("midas")) {
            CoroutineScope(Dispatchers.IO).launch {
                modelLoader.downloadModel("midas")
            }.invokeOnCompletion {
                load()
            }
            return
        }
        load()
    }

    private fun load() {
        // Only arm64-v8a devices get a model, created with the GPU accelerator; elsewhere
        // midasModel stays null and the feature never reports ready.
        if (Build.SUPPORTED_ABIS.contains("arm64-v8a")) {
            midasModel = modelLoader.getModelNotSuspended(
                "midas",
                Accelerator.GPU
            )
        }
    }

    /**
     * depth is the cut-off on normalized depth in [0,1], softness the width of the transition
     * band, and cleanup how far near-black and near-white mask values are snapped. The result has
     * the input's dimensions.
     */
    fun removeBackground(
        input: Bitmap,
        depth: Float,
        softness: Float = 0.15f,
        cleanup: Float = 0f,
        outlined: Boolean = false
    ): Bitmap {
        val model = midasModel ?: return input
        // Aspect ratio is not kept here; runDepthMask scales the mask back to the original size.
        val resizedInput = Bitmap.createScaledBitmap(input, 256, 256, true)

        // Pass the original input size to ensure the mask matches the input
        val mask = runDepthMask(
            midas = model,
            image = resizedInput,
            originalImage = input,
            threshold = depth,
            softness = softness,
            cleanupAmount = cleanup
        )
        return applyMask(input, mask, outlined)
    }

    /**
     * Uses a cut-off of 0.45 with softness 0.15, no cleanup and no outline.
     */
    fun removeBackground(input: Bitmap): BackgroundRemovalResponse =
        BackgroundRemovalResponse(removeBackground(input, 0.45f))

    /**
     * smooth maps to softness and threshold to cleanup.
     */
    fun popImage(
        input: Bitmap,
        depth: Float,
        smooth: Float,
        threshold: Float,
        outline: Boolean
    ): BackgroundRemovalResponse =
        BackgroundRemovalResponse(removeBackground(input, depth, smooth, threshold, outline))

    private fun runDepthMask(
        midas: CompiledModel,
        image: Bitmap,
        originalImage: Bitmap,
        threshold: Float,
        softness: Float,
        cleanupAmount: Float
    ): Bitmap {
        // Buffers are created per call and closed once the output is copied out.
        val inputBuffers = midas.createInputBuffers()
        val outputBuffers = midas.createOutputBuffers()

        val inputArray = bitmapToNormalizedFloatArray(image)
        inputBuffers[0].writeFloat(inputArray)

        midas.run(inputBuffers, outputBuffers)

        val output = outputBuffers[0].readFloat()
        inputBuffers.forEach { it.close() }
        outputBuffers.forEach { it.close() }

        // Normalize output using 2% and 98% quantiles
        val sorted = output.sorted()
        // For 65,536 outputs, q2Index is 1,310 and q98Index 64,225, so a few outlier depths cannot
        // stretch the range.
        val q2Index = (output.size * 0.02f).toInt().coerceAtLeast(0)
        val q98Index = (output.size * 0.98f).toInt().coerceAtMost(output.size - 1)
        val min = sorted[q2Index]
        val max = sorted[q98Index]

        // The 1e-6 keeps the division finite when all values are equal, which maps every depth to
        // 0.
        val normalizedDepth = output.map { d -> ((d - min) / (max - min + 1e-6f)).coerceIn(0f, 1f) }

        // The output is taken as square. Its side is the integer square root of its length, 256
        // for 65,536 values, read in row-major order.
        val size = sqrt(normalizedDepth.size.toFloat()).toInt()
        val depthMap = createBitmap(size, size).also { bmp ->
            for (y in 0 until size) {
                for (x in 0 until size) {
                    val v = (normalizedDepth[y * size + x] * 255).toInt().coerceIn(0, 255)
                    bmp[x, y] = Color.rgb(v, v, v)
                }
            }
        }

        // Resize the depth map to the original image resolution, then
        // SMOOTH it with 3x3 box blur (Gaussian-like)
        var smoothedDepth = smoothDepthBitmap(depthMap.scale(originalImage.width, originalImage.height))

        // Resize smoothed depth map to original image resolution
        val smoothedResized =
            smoothedDepth.scale(originalImage.width, originalImage.height).also {
                smoothedDepth = it
            }

        val out = createBitmap(originalImage.width, originalImage.height)
        for (y in 0 until originalImage.height) {
            for (x in 0 until originalImage.width) {
                val depthVal = Color.red(smoothedResized[x, y]) / 255f
                // Inverted: low depth values become white (removed by DST_OUT)
                // and high depth values become black (mask = 0, kept)
                val inverted = threshold - depthVal

                // The mask ramps over threshold ± softness/2. With 0.45 and 0.15, depth 0.45 gives
                // gray 127, depth ≤0.375 gives white (erased) and depth ≥0.525 gives black (kept).
                val maskValue = ((inverted / softness) + 0.5f).coerceIn(0f, 1f)

                val value = (maskValue * 255).toInt().coerceIn(0, 255)

                out[x, y] = Color.rgb(value, value, value)
            }
        }
        // With cleanupAmount 0.1, lower is 25.5 and upper 229.5, so gray 20 becomes 0, 240 becomes
        // 255 and 100 stays. At 0 nothing changes, and at 0.5 or more every pixel ends pure black
        // or white.
        val lower = cleanupAmount * 255
        val upper = 255 - lower
        for (x in 0 until out.width) {
            for (y in 0 until out.height) {
                var pixelValue = Color.red(out[x, y]).toFloat()
                if (pixelValue < lower) {
                    pixelValue = 0f // Force to pure black
                } else if (pixelValue > upper) {
                    pixelValue = 255f // Force to pure white
                }
                out[x, y] = Color.rgb(pixelValue.toInt(), pixelValue.toInt(), pixelValue.toInt())
            }
        }

        return out // Now matches the original input size
    }

    /**
     * Each interior pixel gets the integer mean of the nine red values around it, read from the
     * unsmoothed copy. The outermost rows and columns are never written and stay 0.
     */
    private fun smoothDepthBitmap(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        val newPixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                var sum = 0
                var count = 0
                for (ky in -1..1) {
                    for (kx in -1..1) {
                        val i = (y + ky) * width + (x + kx)
                        if (x + kx in 0..<width && y + ky >= 0 && y + ky < height) {
                            sum += pixels[i].red
                            count++
                        }
                    }
                }
                val avg = (sum / count).coerceIn(0, 255)
                newPixels[y * width + x] = Color.rgb(avg, avg, avg)
            }
        }
        return createBitmap(width, height).apply { setPixels(newPixels, 0, width, 0, 0, width, height) }
    }

    /**
     * Mask brightness sets how much of each original pixel is erased. The outline is drawn before
     * erasing, so it is composited onto the image first.
     */
    private fun applyMask(original: Bitmap, mask: Bitmap, applyOutline: Boolean): Bitmap {
        val w = original.width
        val h = original.height
        val scaledMask = mask.scale(w, h)

        val maskWidth = w
        val maskHeight = h
        val maskPixels = IntArray(maskWidth * maskHeight)

        scaledMask.getPixels(maskPixels, 0, maskWidth, 0, 0, maskWidth, maskHeight)

        // Mask brightness becomes the alpha channel for DST_OUT
        for (i in maskPixels.indices) {
            val br = maskPixels[i].red
            maskPixels[i] = Color.argb(br, 255, 255, 255)
        }

        val alphaOnlyMask = createBitmap(maskWidth, maskHeight).apply {
            setPixels(
                maskPixels,
                0,
                maskWidth,
                0,
                0,
                maskWidth,
                maskHeight
            )
        }

        // --- Draw original image ---
        val result = createBitmap(w, h)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.isFilterBitmap = true

        canvas.drawBitmap(original, 0f, 0f, paint)

        // --- Outline Drawing Section ---
        if (applyOutline) {
            // Each masked pixel grows into a 9×9 square, giving a ring up to 4 pixels wide.
            val outlineThickness = 4 // Change this to adjust outline size (in pixels)

            // 1. Create expanded mask for outlining
            val outlineMask = createOutlineBitmap(alphaOnlyMask, outlineThickness)

            // 2. Draw white outline over the image
            paint.xfermode = null
            paint.color = Color.WHITE
            // The outline pixels lie where mask alpha is at most 128, so the DST_OUT pass below
            // can still fade them by up to about half.
            canvas.drawBitmap(outlineMask, 0f, 0f, null)
        }

        // --- Remove background ---
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        // DST_OUT scales destination alpha by one minus mask alpha: 255 clears a pixel, 0 keeps
        // it, 128 halves its opacity.
        canvas.drawBitmap(alphaOnlyMask, 0f, 0f, paint)

        // Reset paint mode
        paint.xfermode = null
        return result
    }

    /**
     * Pixels with alpha above 128 count as erased and are grown by thickness in every direction,
     * clamped at the edges. White is returned only where growth reached a pixel that was not
     * itself erased, a ring on the kept side; everything else is transparent.
     */
    private fun createOutlineBitmap(mask: Bitmap, thickness: Int): Bitmap {
        val w = mask.width
        val h = mask.height
        val pixels = IntArray(w * h)
        mask.getPixels(pixels, 0, w, 0, 0, w, h)

        // Convert mask to boolean array
        val maskArray = BooleanArray(w * h) { i ->
            (pixels[i] ushr 24) > 128
        }

        // Create expanded mask (dilate)
        val expanded = BooleanArray(w * h)

        for (y in 0 until h) {
            for (x in 0 until w) {
                if (!maskArray[y * w + x]) continue

                // Expand pixel mask to neighbors based on thickness (square dilation)
                val x1 = (x - thickness).coerceAtLeast(0)
                val x2 = (x + thickness).coerceAtMost(w - 1)
                val y1 = (y - thickness).coerceAtLeast(0)
                val y2 = (y + thickness).coerceAtMost(h - 1)

                for (yy in y1..y2) {
                    for (xx in x1..x2) {
                        expanded[yy * w + xx] = true
                    }
                }
            }
        }

        // Create outline image
        val outline = IntArray(w * h)

        for (i in outline.indices) {
            outline[i] = if (expanded[i] && !maskArray[i]) Color.WHITE else Color.TRANSPARENT
        }

        return createBitmap(w, h).apply {
            setPixels(
                outline,
                0,
                w,
                0,
                0,
                w,
                h
            )
        }
    }


    /**
     * Channels are interleaved per pixel in row-major order and scaled to [0,1]. A 256×256 bitmap
     * gives 196,608 floats with three channels; other counts than 1 or 3 throw.
     */
    private fun bitmapToNormalizedFloatArray(
        bitmap: Bitmap,
        inputChannels: Int = 3
    ): FloatArray {

        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

        return when (inputChannels) {
            3 -> {
                val floatArray = FloatArray(bitmap.width * bitmap.height * 3)

                for (i in pixels.indices) {
                    val pixel = pixels[i]

                    val r = Color.red(pixel) / 255f
                    val g = Color.green(pixel) / 255f
                    val b = Color.blue(pixel) / 255f

                    // ⚠️ If MiDaS expects BGR, use: b, g, r
                    floatArray[i * 3 + 0] = r
                    floatArray[i * 3 + 1] = g
                    floatArray[i * 3 + 2] = b
                }

                floatArray
            }

            1 -> {
                val grayArray = FloatArray(bitmap.width * bitmap.height)

                for (i in pixels.indices) {
                    val pixel = pixels[i]

                    val r = Color.red(pixel)
                    val g = Color.green(pixel)
                    val b = Color.blue(pixel)

                    val gray = (r + g + b) / 3f / 255f

                    grayArray[i] = gray
                }

                grayArray
            }

            else -> throw IllegalArgumentException("Unsupported input channel count: $inputChannels")
        }
    }

    fun close() {
        midasModel?.close()
    }
}

/**
 * The shown entry points always fill this; it holds the input itself when no model is loaded.
 */
class BackgroundRemovalResponse(val result: Bitmap?)
