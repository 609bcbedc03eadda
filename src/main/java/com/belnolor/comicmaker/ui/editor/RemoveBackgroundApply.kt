/*
 * Applies a background-removal result to editor state and ends the loading state in both branches.
 */
package com.belnolor.comicmaker.ui.editor

import android.graphics.Bitmap

internal fun removeBackgroundApply(
    result: Bitmap?,
    viewModel: EditorViewModel,
    panel: Int,
) {
    if (result != null) {
        // Adding the pair replaces any image already stored for this panel and flags unsaved
        // changes.
        viewModel.state = viewModel.state.copy(
            images = viewModel.state.images + (panel to result),
            isLoading = false,
            hasUnsavedChanges = true,
        )
    } else {
        viewModel.state = viewModel.state.copy(
            isLoading = false,
            error = "Background removal failed",
        )
    }
}
