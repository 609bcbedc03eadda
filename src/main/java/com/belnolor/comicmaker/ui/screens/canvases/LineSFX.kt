/*
 * Describes one SFX variant as an immutable, serializable set of settings, each defaulted so an
 * instance can be built with no arguments.
 */
package com.belnolor.comicmaker.ui.screens.canvases

import androidx.compose.ui.geometry.Offset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The explicit serial name keeps the serialized form independent of this class's package and name.
 */
@SerialName(value = "LineSFX")
@Serializable
data class LineSFX constructor(
    val centerX: Float = 0.5F,
    val centerY: Float = 0.5F,
    val distance: Float = 0.1F,
    val intensity: Int = 40,
    val angleRange: Float = 360F,
    val thickness: Float = 3.0F,
    val fade: Boolean = true,
) : SFX() {
    /**
     * Has no backing field, so it is left out of serialization and equality and is rebuilt from
     * centerX and centerY on each read.
     */
    val center: Offset
        get() = Offset(centerX, centerY)
}
