/*
 * Ends a background-removal run by clearing the busy flag and storing a non-null result paired
 * with its panel index.
 */
package com.belnolor.comicmaker.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

fun finishRemoveBackground(
    result: Bitmap?,
    panel: Int,
    removingBackground: MutableState<Boolean>,
    removeBGResult: MutableState<Pair<Int, Bitmap>>
) {
    removingBackground.value = false
    // A null result only clears the flag, and the previous pair is kept.
    result?.let {
        removeBGResult.value = Pair(panel, it)
    }
}
