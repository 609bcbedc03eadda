package com.belnolor.comicmaker.models

import android.graphics.Bitmap

sealed class ArtEffect {
    abstract fun name(): String
    abstract fun properties(): List<Pair<String, Any>>
    abstract fun processBitmap(bmp: Bitmap): Bitmap
    /**
     * Gives the serializable form that getArtEffect maps back into an effect.
     */
    abstract fun toArtisticEffect(): ArtisticEffect
}
