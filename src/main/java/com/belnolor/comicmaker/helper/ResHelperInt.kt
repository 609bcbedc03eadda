package com.belnolor.comicmaker.helper

import androidx.compose.runtime.Composable

/**
 * The string resource this id names, as in `R.string.x.resString()`.
 */
@Composable
fun Int.resString(): String {
    return resString(this)
}
