/*
 * Builds a callback that sends each picked page color to the editor as a SetPageColor action.
 */
package com.belnolor.comicmaker.ui.screens

import androidx.compose.ui.graphics.Color
import com.belnolor.comicmaker.ui.editor.EditorViewModel
import com.belnolor.comicmaker.ui.editor.state.EditorAction

fun PageColorChanged(
    viewModel: EditorViewModel
): (Color) -> Unit {
    return { color ->
        viewModel.onAction(EditorAction.SetPageColor(color))
    }
}
