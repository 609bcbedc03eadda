package com.belnolor.comicmaker.models

import kotlinx.serialization.Serializable

/**
 * A book: its pages in order and its settings.
 */
@Serializable
data class MangaBookProjectData(
    val id: String = "add-new-project",
    val title: String? = null,
    val manga: List<MangaProjectData> = emptyList(),
    val aspectRatio: Float = 9f / 16f,
    val updatedAt: Long = System.currentTimeMillis(),
    val reels: Boolean = false,
    val pageBackgroundScale: Float = 1f,
)
