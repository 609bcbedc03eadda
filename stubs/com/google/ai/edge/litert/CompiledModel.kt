// Stand-in for LiteRT's CompiledModel (its API is not served here). It runs no model: a model file
// is a small text file that states the tensor shapes, one per line, inputs in order, e.g.
//
//   # comment
//   input 1x256x256x3
//   output 1x256x256x1
//
// run() fills each output with the first input resampled to the output's shape. Shapes are read as
// [N, H, W, C] (shorter ones padded with leading 1s, longer ones folded into N); N, H and W are
// sampled nearest-neighbour; C is copied when equal, averaged into a one-channel output, and
// otherwise taken as output channel modulo input channels.
package com.google.ai.edge.litert

import android.content.res.AssetManager
import java.io.File
import java.io.IOException

class CompiledModel private constructor(
    private val name: String,
    private val inputShapes: List<IntArray>,
    private val outputShapes: List<IntArray>,
) : AutoCloseable {
    private var closed = false

    fun createInputBuffers(): List<TensorBuffer> = inputShapes.map { TensorBuffer(it) }

    fun createOutputBuffers(): List<TensorBuffer> = outputShapes.map { TensorBuffer(it) }

    fun run(inputs: List<TensorBuffer>, outputs: List<TensorBuffer>) {
        if (closed) throw LiteRtException("Model $name is closed")
        if (inputs.size != inputShapes.size || outputs.size != outputShapes.size) {
            throw LiteRtException(
                "Model $name takes ${inputShapes.size} inputs and ${outputShapes.size} outputs, " +
                    "got ${inputs.size} and ${outputs.size}"
            )
        }
        val source = inputs[0]
        outputs.forEach { resample(source.data, source.shape, it.data, it.shape) }
    }

    override fun close() {
        closed = true
    }

    class Options(val accelerator: Accelerator)

    companion object {
        @JvmStatic
        fun create(assets: AssetManager, assetName: String, options: Options): CompiledModel {
            val bytes = try {
                assets.open(assetName).use { it.readBytes() }
            } catch (e: IOException) {
                throw LiteRtException("Cannot read model asset $assetName", e)
            }
            return parse(assetName, bytes)
        }

        @JvmStatic
        fun create(filePath: String, options: Options): CompiledModel {
            val bytes = try {
                File(filePath).readBytes()
            } catch (e: IOException) {
                throw LiteRtException("Cannot read model file $filePath", e)
            }
            return parse(filePath, bytes)
        }

        private fun parse(name: String, bytes: ByteArray): CompiledModel {
            val inputs = mutableListOf<IntArray>()
            val outputs = mutableListOf<IntArray>()
            bytes.toString(Charsets.UTF_8).lines().forEachIndexed { index, raw ->
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
                val parts = line.split(Regex("\\s+"))
                val dims = parts.getOrNull(1)?.split("x")?.map { it.toIntOrNull() ?: 0 }
                val shapes = when (parts[0].lowercase()) {
                    "input" -> inputs
                    "output" -> outputs
                    else -> null
                }
                if (parts.size != 2 || shapes == null || dims == null || dims.any { it <= 0 }) {
                    throw notAModel(name, "line ${index + 1} is not 'input|output <dims joined by x>'")
                }
                shapes += dims.toIntArray()
            }
            if (inputs.isEmpty() || outputs.isEmpty()) throw notAModel(name, "it states no input or no output")
            return CompiledModel(name, inputs, outputs)
        }

        private fun notAModel(name: String, why: String) =
            LiteRtException("$name is not a stand-in model file (a text file of 'input'/'output' shapes): $why")

        private fun nhwc(shape: IntArray): IntArray = when {
            shape.size <= 4 -> IntArray(4 - shape.size) { 1 } + shape
            else -> {
                val lead = shape.size - 3
                intArrayOf(shape.take(lead).fold(1) { n, dim -> n * dim }) + shape.copyOfRange(lead, shape.size)
            }
        }

        private fun resample(src: FloatArray, srcShape: IntArray, dst: FloatArray, dstShape: IntArray) {
            val (sn, sh, sw, sc) = nhwc(srcShape)
            val (dn, dh, dw, dc) = nhwc(dstShape)
            var out = 0
            for (n in 0 until dn) {
                val n0 = n * sn / dn
                for (y in 0 until dh) {
                    val y0 = y * sh / dh
                    for (x in 0 until dw) {
                        val x0 = x * sw / dw
                        val base = ((n0 * sh + y0) * sw + x0) * sc
                        for (c in 0 until dc) {
                            dst[out++] = when {
                                dc == sc -> src[base + c]
                                dc == 1 -> (0 until sc).sumOf { src[base + it].toDouble() }.toFloat() / sc
                                else -> src[base + c % sc]
                            }
                        }
                    }
                }
            }
        }
    }
}
