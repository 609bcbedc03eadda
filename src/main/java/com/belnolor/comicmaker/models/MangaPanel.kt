/*
 * Serializable panel record: position index, border flag and outline points.
 */
package com.belnolor.comicmaker.models

import kotlinx.serialization.Serializable

@Serializable
data class MangaPanel(
    val index: Int,
    val border: Boolean,
    val points: List<PanelPoint>
)
