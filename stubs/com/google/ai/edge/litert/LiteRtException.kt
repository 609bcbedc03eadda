// Stand-in for LiteRT's LiteRtException (the CompiledModel API is not served here): thrown when a
// model file cannot be read or understood, or a buffer does not fit.
package com.google.ai.edge.litert

class LiteRtException(message: String, cause: Throwable? = null) : Exception(message, cause)
