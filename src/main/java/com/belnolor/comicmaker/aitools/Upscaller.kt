/*
 * Upscales a bitmap by cutting it into square tiles, running each tile through a LiteRT model that
 * returns a tile four times larger, and stitching the results into a canvas four times the input
 * size before resizing it to the requested size. loadModel must run first: it loads the "esrgan"
 * model, downloading it on an IO coroutine when not present. Until that finishes, upscale returns
 * null. upscale drives the tile loop, processChunk runs one tile through the model, and blendInto
 * writes each result onto the canvas.
 */
package com.belnolor.comicmaker.aitools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import androidx.core.graphics.createBitmap
import androidx.core.graphics.get
import androidx.core.graphics.scale
import androidx.core.graphics.set
import com.google.ai.edge.litert.Accelerator
import com.google.ai.edge.litert.CompiledModel
import com.google.ai.edge.litert.LiteRtException
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Upscaller(
    private val context: Context
) {
    private var model: CompiledModel? = null
    private val assetLoader = RemoteAssetsLoader(context)
    private val inputSize = 128
    /**
     * At 0 the tiles do not overlap, so stride equals inputSize and the feather width in blendInto
     * is 0, leaving every patch pixel at full weight.
     */
    private var overlapRatio = 0f
    private val scaleFactor = 4
    private var modelScale = 4



    fun loadModel(){

        if(assetLoader.isModelReady("esrgan")){
            loadModelSync()
        }else{
            // The completion handler runs whether the download finished, failed or was cancelled,
            // so loadModelSync is tried in every case; loadModel itself returns before either step
            // ends.
            CoroutineScope(Dispatchers.IO).launch {
                assetLoader.downloadModel("esrgan")
            }.invokeOnCompletion {
                loadModelSync()
            }
        }

    }

    private fun loadModelSync(){
        model = assetLoader.getModelNotSuspended("esrgan", Accelerator.GPU)
    }


    @Throws(LiteRtException::class)
    fun upscale(
        input: Bitmap,
        targetWidth: Int,
        targetHeight: Int
    ): Bitmap? {

        // Returns null until loading completes, again after close(), and for an input side
        // shorter than one tile.
        model ?: return null
        if (input.width < inputSize || input.height < inputSize) return null

        val inputWidth = input.width
        val inputHeight = input.height

        // Both input sides are at least inputSize here, so left/top below stay at 0 or more.
        // Example: width 300 gives ceil(172/128)+1 = 3 columns at left 0, 128, 172.
        val stride = (inputSize * (1 - overlapRatio)).toInt()

        val cols = ceil((inputWidth - inputSize) / stride.toFloat()).toInt() + 1
        val rows = ceil((inputHeight - inputSize) / stride.toFloat()).toInt() + 1

        // The canvas always uses scaleFactor, so the target size only matters for the final
        // resize; a 300×200 input builds a 1200×800 canvas.
        val outputWidth = inputWidth * scaleFactor
        val outputHeight = inputHeight * scaleFactor

        val outputBitmap = createBitmap(outputWidth, outputHeight)

        for (y in 0 until rows) {
            for (x in 0 until cols) {

                // Clamping keeps the last column and row flush with the right and bottom edges, so
                // they overlap the previous tile instead of reading past the bitmap; for width 300
                // the third column would start at 256 and is pulled back.
                val left = (x * stride).coerceAtMost(inputWidth - inputSize)
                val top = (y * stride).coerceAtMost(inputHeight - inputSize)

                val chunk = Bitmap.createBitmap(
                    input,
                    left,
                    top,
                    inputSize,
                    inputSize
                )

                Log.e("UPSCALER","Upscaling chunk at ($left, $top)")

                val upscaledChunk = processChunk(chunk)

                blendInto(
                    base = outputBitmap,
                    patch = upscaledChunk,
                    offsetX = left * scaleFactor,
                    offsetY = top * scaleFactor
                )

                Log.e("UPSCALER","Done Blending chunk at ($left, $top)")
            }
        }

        // Any change of aspect ratio from the 4× canvas to the requested size is applied only
        // here, in one resize of the whole image.
        return outputBitmap.scale(
            targetWidth,
            targetHeight
        )
    }

    @Throws(LiteRtException::class)
    private fun processChunk(chunk: Bitmap): Bitmap {
        val model = model!!

        // --- Input pixel extraction ---
        val input = FloatArray(inputSize * inputSize * 3)
        // Fills the array row by row with interleaved red, green and blue values in 0..1, so the
        // pixel at (xx, yy) starts at index (yy*128+xx)*3; alpha is dropped.
        var idx = 0
        for (yy in 0 until inputSize) {
            for (xx in 0 until inputSize) {
                val p = chunk[xx, yy]
                input[idx++] = Color.red(p) / 255f
                input[idx++] = Color.green(p) / 255f
                input[idx++] = Color.blue(p) / 255f
            }
        }

        // --- Create buffers ---
        val inputBuffers = model.createInputBuffers()
        val outputBuffers = model.createOutputBuffers()

        // Only the first buffer of each list is written or read.
        inputBuffers[0].writeFloat(input)

        // --- Run model ---
        model.run(inputBuffers, outputBuffers)

        val outputPixels = outputBuffers[0].readFloat()
        inputBuffers.forEach { it.close() }
        outputBuffers.forEach { it.close() }

        // --- Reconstruct enhanced chunk ---
        val outSize = inputSize * scaleFactor
        val output = createBitmap(outSize, outSize)

        // Reads the output in the same interleaved row-major order, taking outSize*outSize*3
        // floats; 0.5 becomes 127 after truncation and 1.2 becomes 306, clamped to 255.
        var pi = 0
        for (yy in 0 until outSize) {
            for (xx in 0 until outSize) {

                val r = (outputPixels[pi++] * 255f)
                    .coerceIn(0f, 255f).toInt()

                val g = (outputPixels[pi++] * 255f)
                    .coerceIn(0f, 255f).toInt()

                val b = (outputPixels[pi++] * 255f)
                    .coerceIn(0f, 255f).toInt()

                output[xx, yy] = (r shl 16) or
                        (g shl 8) or
                        b or
                        (0xFF shl 24)

            }
        }

        return output
    }

    private fun blendInto(
        base: Bitmap,
        patch: Bitmap,
        offsetX: Int,
        offsetY: Int
    ) {
        val baseWidth = base.width
        val baseHeight = base.height

        val patchWidth = patch.width
        val patchHeight = patch.height

        // With 128-pixel tiles and scale 4 this is 512 times overlapRatio; a ratio of 0.25 would
        // give a 128-pixel feather band.
        val overlap = (inputSize * scaleFactor * overlapRatio).toInt()

        for (y in 0 until patchHeight) {
            for (x in 0 until patchWidth) {

                val globalX = offsetX + x
                val globalY = offsetY + y

                if (globalX >= baseWidth || globalY >= baseHeight)
                    continue

                val newPixel = patch[x, y]

                // -------- Alpha Blending (feather edges) --------
                var alpha = 1f

                // Weight rises linearly from 0 at a patch edge to 1 at overlap pixels in, and the
                // horizontal and vertical weights multiply at corners; when overlap is 0 neither
                // branch is reachable, so no division by zero occurs.
                if (x < overlap)
                    alpha *= x / overlap.toFloat()
                else if (x > patchWidth - overlap)
                    alpha *= (patchWidth - x) / overlap.toFloat()

                if (y < overlap)
                    alpha *= y / overlap.toFloat()
                else if (y > patchHeight - overlap)
                    alpha *= (patchHeight - y) / overlap.toFloat()

                val oldPixel = base[globalX, globalY]

                val blendedR =
                    (Color.red(oldPixel) * (1 - alpha) +
                            Color.red(newPixel) * alpha).toInt()

                val blendedG =
                    (Color.green(oldPixel) * (1 - alpha) +
                            Color.green(newPixel) * alpha).toInt()

                val blendedB =
                    (Color.blue(oldPixel) * (1 - alpha) +
                            Color.blue(newPixel) * alpha).toInt()

                base[globalX, globalY] =
                    (blendedR shl 16) or
                            (blendedG shl 8) or
                            blendedB or
                            (0xFF shl 24)
            }
        }

    }

    fun close(){
        // Clearing model makes upscale return null until loadModel runs again.
        model?.close()
        model = null
    }
}
