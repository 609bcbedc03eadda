/*
 * Ends a cartoonize run by clearing the shared removingBackground flag and then setting the result
 * as the panel's image through an editor action.
 */
package com.belnolor.comicmaker.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.ui.editor.EditorViewModel
import com.belnolor.comicmaker.ui.editor.state.EditorAction

fun finishCartoonize(
    viewModel: EditorViewModel,
    panel: Int,
    result: Bitmap,
    removingBackground: MutableState<Boolean>
) {
    removingBackground.value = false
    viewModel.onAction(EditorAction.SetImage(panel, result))
}
