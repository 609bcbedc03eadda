/*
 * Holds one aspect-ratio option: id, numeric ratio, label and description.
 */
package com.belnolor.comicmaker.ui.compose

data class AspectRatioItem(
    val id: String,
    val ratio: Float,
    val label: String,
    val description: String
)
