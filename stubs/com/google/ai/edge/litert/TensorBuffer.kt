// Stand-in for LiteRT's TensorBuffer (the CompiledModel API is not served here): the floats of
// one tensor of a fixed shape, written and read whole.
package com.google.ai.edge.litert

class TensorBuffer internal constructor(shape: IntArray) {
    internal val shape: IntArray = shape.copyOf()
    internal val data: FloatArray = FloatArray(shape.fold(1) { size, dim -> size * dim })

    fun writeFloat(data: FloatArray) {
        if (data.size != this.data.size) {
            throw LiteRtException("Buffer of shape ${shapeText(shape)} holds ${this.data.size} floats, got ${data.size}")
        }
        data.copyInto(this.data)
    }

    fun readFloat(): FloatArray = data.copyOf()
}

internal fun shapeText(shape: IntArray): String = shape.joinToString("x")
