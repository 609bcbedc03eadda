/*
 * Oil-painting effect that keeps a brush size and a number of color levels. It lists them for
 * display, converts them to a float-valued ArtisticEffect and renders through the
 * oilPaintingEffect helper.
 */
package com.belnolor.comicmaker.models

import android.graphics.Bitmap
import com.belnolor.comicmaker.helper.oilPaintingEffect

data class OilPaintingEffect(val brushSize: Int = 4, val colorLevels: Int = 35) : ArtEffect() {

    override fun name(): String {
        return "Oil Painting"
    }

    override fun properties(): List<Pair<String, Any>> {
        return listOf(
            Pair("Brush Size", brushSize),
            Pair("Color Levels", colorLevels)
        )
    }

    override fun toArtisticEffect(): ArtisticEffect {
        // The map keys are camelCase, separate from the display labels used in properties().
        return ArtisticEffect(
            EFFECT_OIL_PAINTING,
            mapOf(
                "brushSize" to brushSize.toFloat(),
                "colorLevels" to colorLevels.toFloat(),
            )
        )
    }

    override fun processBitmap(bmp: Bitmap): Bitmap {
        // The fourth argument is derived from the bitmap's width, so it changes with the input
        // resolution.
        return oilPaintingEffect(
            bmp, brushSize, colorLevels, BASE_FACTOR_SIZE / bmp.width
        )
    }
}
