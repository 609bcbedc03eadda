/*
 * Serializable text styling that defaults to size 16, black, a zero-size border and Android's
 * NO_GRAVITY alignment.
 */
package com.belnolor.comicmaker.domain.model

import android.graphics.Color
import android.view.Gravity
import kotlinx.serialization.Serializable

@Serializable
data class TextStyle(
    val size: Int = 16,
    val color: Int = Color.BLACK,
    val borderColor: Int = 0,
    val borderSize: Int = 0,
    val gravity: Int = Gravity.NO_GRAVITY
)
