package com.belnolor.comicmaker.ui.editor

internal fun popImageFailure(viewModel: EditorViewModel, e: Exception) {
    // Clears isLoading so a failed pop does not leave the busy flag set.
    viewModel.state = viewModel.state.copy(
        isLoading = false,
        error = "Pop image failed: ${e.message}",
    )
}
