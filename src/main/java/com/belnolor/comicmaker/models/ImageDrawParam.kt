/*
 * Serializable image drawing settings, defaulting to scale 1, no rotation, no flips and no effect
 * or style.
 */
package com.belnolor.comicmaker.models

import kotlinx.serialization.Serializable

@Serializable
data class ImageDrawParam(
    val scale: Float = 1F,
    val rotation: Float = 0F,
    val flipHorizontal: Boolean = false,
    val flipVertical: Boolean = false,
    val artisticEffect: ArtisticEffect? = null,
    val artStyle: String?=null
)
