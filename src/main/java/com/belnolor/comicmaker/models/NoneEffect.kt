/*
 * Identity effect: passes the bitmap through unchanged, lists no properties and has no
 * ArtisticEffect form.
 */
package com.belnolor.comicmaker.models

import android.graphics.Bitmap

data class NoneEffect(val level: Int = 0) : ArtEffect() {

    override fun processBitmap(bmp: Bitmap): Bitmap {
        // Hands back the same instance rather than a copy.
        return bmp
    }

    override fun name(): String {
        return "NONE"
    }

    override fun properties(): List<Pair<String, Any>> {
        return emptyList()
    }

    override fun toArtisticEffect(): ArtisticEffect? {
        return null
    }
}
