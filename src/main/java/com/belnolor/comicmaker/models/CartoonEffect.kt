/*
 * Describes a cartoonizing art effect with two integer settings: it lists them as labeled
 * properties, packs them as floats under the EFFECT_CARTOON type, and applies them to bitmaps
 * through cartoonizeBitmapFast.
 */
package com.belnolor.comicmaker.models

import android.graphics.Bitmap
import com.belnolor.comicmaker.helper.cartoonizeBitmapFast

data class CartoonEffect(
    val edgeThreshold: Int = 80,
    val level: Int = 8,
) : ArtEffect() {
    override fun name(): String = "Cartoonize Art"
    override fun properties(): List<Pair<String, Int>> {
        return listOf(
            "Edge Threshold" to edgeThreshold,
            "Level" to level
        )
    }

    override fun toArtisticEffect(): ArtisticEffect {
        // The map keys differ from the labels in properties(), so they must be kept in step
        // separately.
        return ArtisticEffect(
            EFFECT_CARTOON,
            mapOf(
                "edgeThreshold" to edgeThreshold.toFloat(),
                "level" to level.toFloat()
            )
        )
    }

    override fun processBitmap(bmp: Bitmap): Bitmap {
        // The last argument shrinks as the bitmap gets wider.
        return cartoonizeBitmapFast(bmp, level, edgeThreshold, BASE_FACTOR_SIZE / bmp.width)
    }
}
