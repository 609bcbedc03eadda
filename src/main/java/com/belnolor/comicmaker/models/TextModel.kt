/*
 * Holds one text item's content, box corners, rotation, size, scale, colors, border and gravity as
 * an immutable serializable value, so edits need copy().
 */
package com.belnolor.comicmaker.models

import android.graphics.Color
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Each instance built without an id gets a fresh random UUID, so two default instances are not
 * equal.
 */
@Serializable
data class TextModel(
    val id: String = UUID.randomUUID().toString(),
    val text: String = "",
    val topLeftX: Float = 0.4f,
    val topLeftY: Float = 0.4f,
    val bottomRightX: Float = 0.7f,
    val bottomRightY: Float = 0.6f,
    val rotation: Float = 0f,
    val size: Int = 16,
    val scale: Float = 1f,
    val color: Int = Color.BLACK,
    val textBorderColor: Int = Color.TRANSPARENT,
    val textBorderSize: Int = 0,
    val gravity: Int = 0
)
