/*
 * Turns a photo into a cartoon-style image with a compiled model from app assets, then returns the
 * result at the photo's size. Construction starts an IO coroutine that sets inputSize and model
 * for the chosen ModelType, while the upscaler is created and loaded on the calling thread without
 * waiting. cartoonize throws until that coroutine has set the model. After that, each call feeds
 * interleaved RGB floats in [0,1] and converts the output back to pixels.
 */
package com.belnolor.comicmaker.aitools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import androidx.core.graphics.blue
import androidx.core.graphics.createBitmap
import androidx.core.graphics.get
import androidx.core.graphics.green
import androidx.core.graphics.red
import androidx.core.graphics.scale
import androidx.core.graphics.set

import com.google.ai.edge.litert.Accelerator
import com.google.ai.edge.litert.CompiledModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CartoonGAN(
    private val context: Context,
    val modelType: ModelType = ModelType.DR
) {

    // Volatile: written on the IO thread after inputSize, so a caller that sees the model also
    // sees its input size.
    @Volatile private var model: CompiledModel? = null
    /**
     * Side of the square input: 224 for FP16 and 512 otherwise, so a call feeds 786,432 floats at
     * 512.
     */
    private var inputSize = 512
    private var upscaller: Upscaller? = null

    init {
        initModel()
    }

    /**
     * Calling this again starts a new load and replaces both model and upscaller.
     */
    fun initModel() {
        CoroutineScope(Dispatchers.IO).launch {
            val modelPath = when (modelType) {
                ModelType.DR -> {
                    inputSize = 512
                    "tflite/cartoongan_dr.tflite"
                }

                ModelType.FP16 -> {
                    inputSize = 224
                    "tflite/cartoongan_fp16.tflite"
                }

                ModelType.INT8 -> {
                    inputSize = 512
                    "tflite/cartoongan_int8.tflite"
                }
            }

            model = CompiledModel.create(
                context.assets,
                modelPath,
                CompiledModel.Options(Accelerator.CPU)
            )
            Log.i("CartoonGAN", "Model initialized: $modelPath (input=${inputSize}×${inputSize})")
        }
        upscaller = Upscaller(context)
        upscaller?.loadModel()
    }

    fun cartoonize(input: Bitmap): Bitmap {
        // Throws while the background load is still running or if it never set the model.
        val model = model ?: throw IllegalStateException("Model not initialized")

        // Aspect ratio is not kept; the final step stretches back to the input's size.
        val scaled = input.scale(inputSize, inputSize)
        val flatInput = FloatArray(inputSize * inputSize * 3)

        var index = 0
        for (y in 0 until inputSize) {
            for (x in 0 until inputSize) {
                val pixel = scaled[x, y]
                flatInput[index++] = pixel.red / 255f
                flatInput[index++] = pixel.green / 255f
                flatInput[index++] = pixel.blue / 255f
            }
        }

        val inputBuffers = model.createInputBuffers()
        val outputBuffers = model.createOutputBuffers()

        try {
            inputBuffers[0].writeFloat(flatInput)
        } catch (e: Exception) {
            Log.e("CartoonGAN", "Input buffer write failed: ${e.message}")
            throw e
        }
        // Inference
        model.run(inputBuffers, outputBuffers)
        // The output is read in the same interleaved RGB layout and clamped to 0–255 after scaling
        // by 255.
        val outputArray = outputBuffers[0].readFloat()
        inputBuffers.forEach { it.close() }
        outputBuffers.forEach { it.close() }

        val output = createBitmap(inputSize, inputSize)
        index = 0
        for (y in 0 until inputSize) {
            for (x in 0 until inputSize) {
                val r = (outputArray[index++] * 255f).coerceIn(0f, 255f).toInt()
                val g = (outputArray[index++] * 255f).coerceIn(0f, 255f).toInt()
                val b = (outputArray[index++] * 255f).coerceIn(0f, 255f).toInt()
                output[x, y] = Color.rgb(r, g, b)
            }
        }
        // A non-null upscaler result is returned as is; otherwise plain bitmap scaling restores
        // the original size.
        val upscaledImage = upscaller?.upscale(output, input.width, input.height)
        if (upscaledImage != null) {
            return upscaledImage
        }
        return output.scale(input.width, input.height)
    }

    enum class ModelType {
        DR,
        FP16,
        INT8
    }
}
