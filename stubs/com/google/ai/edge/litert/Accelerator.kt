// Stand-in for LiteRT's Accelerator (the CompiledModel API is not served here): accepted and
// ignored, since the stand-in computes on the calling thread.
package com.google.ai.edge.litert

enum class Accelerator {
    CPU,
    GPU,
}
