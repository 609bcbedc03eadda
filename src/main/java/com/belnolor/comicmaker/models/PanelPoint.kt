/*
 * Defines a serializable two-dimensional point whose x and y coordinates are floats.
 */
package com.belnolor.comicmaker.models

import kotlinx.serialization.Serializable

@Serializable
data class PanelPoint(val x: Float, val y: Float)
