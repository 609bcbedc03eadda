package com.belnolor.comicmaker.models

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so serialized data lacking a field still decodes and takes the value
 * declared here.
 */
@Serializable
data class DrawParams(
    /* size = full size of the drawing / full size of the panel area */
    val size: Float = 0.3f,

    /* position = position(x, y) of the drawing center in relative to the panel area */
    val centerX: Float = 0.5f,
    val centerY: Float = 0.5f,
    /* rotation value in degree unit */
    val rotation: Float = 0f,

    val flipHorizontally: Boolean = false,
    val flipVertically: Boolean = false,

    val clipInPanel: Boolean = true,
    val fillColor: String? = null,
    val strokeColor: String? = null,


    ) {
}
