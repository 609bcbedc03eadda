/*
 * Serializable text box given by two corner points plus rotation and scale; the defaults make it
 * 0.3 wide and 0.2 tall.
 */
package com.belnolor.comicmaker.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class TextBounds(
    val topLeftX: Float = 0.4f,
    val topLeftY: Float = 0.4f,
    val bottomRightX: Float = 0.7f,
    val bottomRightY: Float = 0.6f,
    val rotation: Float = 0f,
    val scale: Float = 1f
)
