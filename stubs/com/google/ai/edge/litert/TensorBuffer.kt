// Stand-in for LiteRT's TensorBuffer (the CompiledModel API is not served here): the floats of
// one tensor of a fixed shape, written and read whole, until it is closed.
package com.google.ai.edge.litert

class TensorBuffer internal constructor(shape: IntArray) : AutoCloseable {
    internal val shape: IntArray = shape.copyOf()
    internal val data: FloatArray = FloatArray(shape.fold(1) { size, dim -> size * dim })
        get() = if (closed) throw LiteRtException("Buffer of shape ${shapeText(shape)} is closed") else field
    private var closed = false

    fun writeFloat(data: FloatArray) {
        if (data.size != this.data.size) {
            throw LiteRtException("Buffer of shape ${shapeText(shape)} holds ${this.data.size} floats, got ${data.size}")
        }
        data.copyInto(this.data)
    }

    fun readFloat(): FloatArray = data.copyOf()

    override fun close() {
        closed = true
    }
}

internal fun shapeText(shape: IntArray): String = shape.joinToString("x")
