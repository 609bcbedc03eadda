package com.belnolor.comicmaker.models

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * A book: its pages in order and its settings.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class MangaBookProjectData(
    val id: String = "add-new-project",
    val title: String? = null,
    val manga: List<MangaProjectData> = emptyList(),
    val aspectRatio: Float = 9f / 16f,
    @EncodeDefault val updatedAt: Long = System.currentTimeMillis(),
    val reels: Boolean = false,
    val pageBackgroundScale: Float = 1f,
)
