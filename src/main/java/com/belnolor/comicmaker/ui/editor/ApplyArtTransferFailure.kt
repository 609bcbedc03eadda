package com.belnolor.comicmaker.ui.editor

/** Called on the main thread when the style transfer process throws. */
internal fun EditorViewModel.applyArtTransferFailure(e: Exception) {
    // Loading ends even on failure; a null e.message prints as "null".
    state = state.copy(
        isLoading = false,
        error = "Art transfer failed: ${e.message}",
    )
}
