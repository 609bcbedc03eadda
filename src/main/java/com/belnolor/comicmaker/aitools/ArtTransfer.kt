/*
 * Applies the look of a style image from the art-style assets to a bitmap, using two on-device
 * models. The prediction model reduces a 256x256 style image to a vector. The transform model
 * combines that vector with a 384x384 copy of the content image. The float output is turned back
 * into a bitmap at the input's size. Pixel data moves to and from the models as interleaved RGB
 * floats in [0,1].
 */
package com.belnolor.comicmaker.aitools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.google.ai.edge.litert.Accelerator
import com.google.ai.edge.litert.CompiledModel

class ArtTransfer(private val context: Context) {

    /**
     * Both models are built on first use, on CPU, and then reused by later transfer calls.
     */
    private val stylePredictModel by lazy {
        CompiledModel.create(
            context.assets,
            "tflite/style-prediction.tflite",
            CompiledModel.Options(Accelerator.CPU)
        )
    }

    private val styleTransformModel by lazy {
        CompiledModel.create(
            context.assets,
            "tflite/style-transfer.tflite",
            CompiledModel.Options(Accelerator.CPU)
        )
    }

    fun getArtStyles(): List<String> {
        // Gives an empty list when the asset folder can't be listed.
        return context.assets.list("art-style")?.toList() ?: listOf()
    }

    /**
     * The input bitmap itself is returned if the style is empty, is not a .png name (checked
     * case-insensitively) or if any step throws.
     */
    fun transfer(input: Bitmap, style: String): Bitmap {
        if (style.isEmpty())
            return input
        val isValidArtStyle = style.lowercase().endsWith(".png") && style != "-"
        if (!isValidArtStyle) return input
        return try {
            val styleInputStream = context.assets.open("art-style/$style")
            // A decode that yields null fails here, and the catch below then returns the input.
            val styleImg = styleInputStream.use { BitmapFactory.decodeStream(it) }!!

            // A 256x256 RGB image gives 256*256*3 = 196608 floats.
            val styleImgNormalized = bitmapToNormalizedFloatArray(
                Bitmap.createScaledBitmap(styleImg, 256, 256, true)
            )

            val predictionInputBuffers = stylePredictModel.createInputBuffers()
            val predictionOutputBuffers = stylePredictModel.createOutputBuffers()

            predictionInputBuffers[0].writeFloat(styleImgNormalized)
            stylePredictModel.run(predictionInputBuffers, predictionOutputBuffers)

            // Read the bottleneck vector before closing the buffers. It becomes the transform
            // model's second input.
            val bottleneckArray = predictionOutputBuffers[0].readFloat()
            predictionInputBuffers.forEach { it.close() }
            predictionOutputBuffers.forEach { it.close() }

            // The image is squashed to a 384x384 square whatever its aspect ratio, giving 442368
            // floats. The final rescale restores the original shape.
            val contentImg = Bitmap.createScaledBitmap(input, 384, 384, true)
            val contentImgNormalized = bitmapToNormalizedFloatArray(contentImg)

            val transformInputBuffers = styleTransformModel.createInputBuffers()
            val transformOutputBuffers = styleTransformModel.createOutputBuffers()

            transformInputBuffers[0].writeFloat(contentImgNormalized)
            transformInputBuffers[1].writeFloat(bottleneckArray)
            styleTransformModel.run(transformInputBuffers, transformOutputBuffers)

            val outputArray = transformOutputBuffers[0].readFloat()
            transformInputBuffers.forEach { it.close() }
            transformOutputBuffers.forEach { it.close() }

            val outputImg = floatArrayToBitmap(outputArray, contentImg.width, contentImg.height)
            Bitmap.createScaledBitmap(outputImg, input.width, input.height, true)
        } catch (e: Exception) {
            input
        }
    }

    /**
     * Pixels are read row by row and alpha is dropped. In three-channel mode index i maps to pixel
     * i/3 and channel i%3, so i=7 is the green value of pixel 2.
     */
    private fun bitmapToNormalizedFloatArray(bitmap: Bitmap, inputChannel: Int = 3): FloatArray {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        return when (inputChannel) {
            1 -> {
                FloatArray(width * height) { i ->
                    val pixel = pixels[i]
                    val r = Color.red(pixel)
                    val g = Color.green(pixel)
                    val b = Color.blue(pixel)
                    // Pure red (255,0,0) gives 85/255, about 0.333.
                    val gray = (r + g + b) / 3f
                    gray / 255f
                }
            }

            3 -> {
                FloatArray(width * height * 3) { i ->
                    val pixelIndex = i / 3
                    val channelIndex = i % 3
                    val pixel = pixels[pixelIndex]
                    when (channelIndex) {
                        0 -> Color.red(pixel) / 255f
                        1 -> Color.green(pixel) / 255f
                        2 -> Color.blue(pixel) / 255f
                        else -> 0f
                    }
                }
            }

            else -> {
                // Only the default of 3 channels is used within this class.
                throw IllegalArgumentException("Unsupported input channel count: $inputChannel")
            }
        }
    }

    // Convert float array (range [0f-1f]) back to Bitmap
    private fun floatArrayToBitmap(
        floatArray: FloatArray,
        width: Int,
        height: Int
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(width * height)

        // The index moves forward three values per pixel, so the array must hold at least
        // width*height*3 floats in the same RGB order.
        var i = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                // toInt truncates and the clamp keeps the value in range. 0.5 becomes 127, 1.2
                // becomes 306 and then 255, and -0.1 becomes 0.
                val r = (floatArray[i++] * 255f).toInt().coerceIn(0, 255)
                val g = (floatArray[i++] * 255f).toInt().coerceIn(0, 255)
                val b = (floatArray[i++] * 255f).toInt().coerceIn(0, 255)

                // Alpha is fixed at 0xFF, so every output pixel is opaque.
                pixels[y * width + x] = (0xFF shl 24) or
                        (r shl 16) or
                        (g shl 8) or
                        b
            }
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    fun getArtThumbnail(style: String): Bitmap {
        // The full-size style image is decoded with no scaling. A missing asset throws from open,
        // and it isn't caught here.
        return context.assets.open("art-style/$style").use { BitmapFactory.decodeStream(it) }
    }
}
