/*
 * Immutable style settings for an SVG: optional fill and stroke colors, a size, panel clipping and
 * mirror flips.
 */
package com.belnolor.comicmaker.domain.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input where any field is absent.
 */
@Serializable
data class SvgStyle(
    val fillColor: String? = null,
    val strokeColor: String? = null,
    val size: Float = 0.3f,
    val clipInPanel: Boolean = true,
    val flipHorizontally: Boolean = false,
    val flipVertically: Boolean = false
)
