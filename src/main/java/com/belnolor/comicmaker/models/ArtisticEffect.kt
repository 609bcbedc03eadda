/*
 * Keeps an effect choice as a serializable type code plus named float values, and rebuilds the
 * matching ArtEffect from them, using a default for any missing value.
 */
package com.belnolor.comicmaker.models

import kotlinx.serialization.Serializable

@Serializable
data class ArtisticEffect(
    // 800 means no effect
    val type: Int = EFFECT_NONE,
    val values: Map<String, Float> = emptyMap()
) {
    val artEffect: ArtEffect get() {
        // Any type code not listed here, EFFECT_NONE included, yields NoneEffect; each read builds
        // a new instance.
        return when (type) {
            // Whole-number values are kept as floats and cut by toInt, so 80.9 becomes 80.
            EFFECT_CARTOON -> CartoonEffect(
                (values["edgeThreshold"] ?: 80f).toInt(),
                (values["level"]?: 8f).toInt()
            )

            EFFECT_OIL_PAINTING -> OilPaintingEffect(
                (values["brushSize"] ?: 4f).toInt(),
                (values["colorLevels"] ?: 35f).toInt()
            )

            EFFECT_LINEART -> LineArtEffect(
               (values["edgeThreshold"] ?: 80f).toInt(),
                values["contrast"]?:1.5f
            )

            EFFECT_HALFTONE_DOTS -> HalftoneDotsEffect(
                (values["dotSize"] ?: 6f).toInt(),
                (values["contrast"] ?: 1.5f),
                (values["angle"] ?: 45f)
            )

            else -> NoneEffect()
        }

    }

    /**
     * Ignores this instance's fields and returns all defaults.
     */
    fun none(): ArtisticEffect {
        return ArtisticEffect()
    }
}
