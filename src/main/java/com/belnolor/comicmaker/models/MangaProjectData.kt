package com.belnolor.comicmaker.models

import com.belnolor.comicmaker.ui.screens.canvases.SFX
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * One page: its layout, the file paths of its panel images, and everything drawn over them.
 * The times are always written, since their defaults change from one moment to the next.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class MangaProjectData(
    val id: String = "",
    val layout: MangaLayout? = null,
    val images: Map<Int, String> = emptyMap(),
    val imagesPop: Map<Int, String> = emptyMap(),
    val thumbnailPath: String? = null,
    val backgroundColor: Int = android.graphics.Color.WHITE,
    @EncodeDefault val createdAt: Long = System.currentTimeMillis(),
    @EncodeDefault val updatedAt: Long = System.currentTimeMillis(),
    val aspectRatio: Float = 9f / 16f,
    val transforms: Map<Int, Triple<Float, Float, Float>> = emptyMap(),
    val imageDrawParams: Map<Int, ImageDrawParam> = emptyMap(),
    val sfx: Map<Int, SFX> = emptyMap(),
    val callouts: Map<Int, List<CalloutModel>> = emptyMap(),
    val texts: List<TextModel> = emptyList(),
)
