/*
 * Line-art effect with an edge threshold and contrast; it lists these as labelled properties,
 * converts them to a serializable ArtisticEffect, and applies them to a bitmap through
 * mangaLineArtEffect.
 */
package com.belnolor.comicmaker.models

import android.graphics.Bitmap
import com.belnolor.comicmaker.helper.mangaLineArtEffect

data class LineArtEffect(
    val edgeThreshold: Int = 80,
    val contrast: Float = 1.5f
) : ArtEffect() {
    override fun name(): String {
        return "Line Art"
    }

    override fun properties(): List<Pair<String, Any>> {
        return listOf(
            "Edge threshold" to edgeThreshold,
            "Contrast" to contrast
        )
    }

    override fun toArtisticEffect(): ArtisticEffect {
        return ArtisticEffect(
            type = EFFECT_LINEART,
            values = mapOf(
                "edgeThreshold" to edgeThreshold.toFloat(),
                "contrast" to contrast
            )
        )
    }

    override fun processBitmap(bmp: Bitmap): Bitmap {
        return mangaLineArtEffect(
            bmp, edgeThreshold,
            contrast,
            BASE_FACTOR_SIZE / bmp.width.toFloat()
        )
    }
}
