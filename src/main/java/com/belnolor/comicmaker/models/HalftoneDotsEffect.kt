/*
 * Describes a halftone dots effect by dot size, contrast and angle. It converts these settings
 * into an ArtisticEffect record, and it renders a bitmap through halftoneDotsEffect with a scale
 * taken from the bitmap's width.
 */
package com.belnolor.comicmaker.models

import android.graphics.Bitmap
import com.belnolor.comicmaker.helper.halftoneDotsEffect

data class HalftoneDotsEffect(
    val dotSize: Int = 6,
    val contrast: Float = 1.5f,
    val angle: Float = 45f

) : ArtEffect() {
    override fun name(): String {
        return "Halftone Dots"
    }

    override fun properties(): List<Pair<String, Any>> {
        return listOf("Dot Size" to dotSize, "Contrast" to contrast, "Angle" to angle)
    }

    override fun toArtisticEffect(): ArtisticEffect {
        // dotSize is multiplied by 1f, so every value in the map is a Float.
        return ArtisticEffect(
            type = EFFECT_HALFTONE_DOTS,
            mapOf("dotSize" to dotSize * 1f, "contrast" to contrast, "angle" to angle)
        )
    }

    override fun processBitmap(bmp: Bitmap): Bitmap {
        // The factor shrinks as the bitmap widens.
        val preScale = BASE_FACTOR_SIZE / bmp.width
        return halftoneDotsEffect(
            source = bmp,
            dotSize = dotSize,
            contrast = contrast,
            angle = angle,
            scaleFactor = preScale
        )
    }
}
