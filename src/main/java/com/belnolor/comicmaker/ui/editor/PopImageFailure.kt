package com.belnolor.comicmaker.ui.editor

internal fun popImageFailure(viewModel: EditorViewModel, e: Exception) {
    // Clears isProcessing so a failed pop does not leave the busy flag set.
    viewModel.state = viewModel.state.copy(
        isProcessing = false,
        errorMsg = "Pop image failed: ${e.message}",
    )
}
