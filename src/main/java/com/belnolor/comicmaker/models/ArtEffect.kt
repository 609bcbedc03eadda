package com.belnolor.comicmaker.models

import android.graphics.Bitmap

sealed class ArtEffect {
    abstract fun name(): String
    abstract fun properties(): List<Pair<String, Any>>
    abstract fun processBitmap(bmp: Bitmap): Bitmap
    /**
     * Gives the serializable form that artEffect maps back into an effect, or null for none.
     */
    abstract fun toArtisticEffect(): ArtisticEffect?
}
