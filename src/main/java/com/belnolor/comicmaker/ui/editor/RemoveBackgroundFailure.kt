/*
 * Records a thrown background-removal error in state and clears the loading flag.
 */
package com.belnolor.comicmaker.ui.editor

internal fun removeBackgroundFailure(viewModel: EditorViewModel, e: Exception) {
    viewModel.state = viewModel.state.copy(
        isLoading = false,
        error = "Background removal failed: ${e.message}",
    )
}
