package com.belnolor.comicmaker.ui.editor

import com.belnolor.comicmaker.models.ImageDrawParam

/** Called on the main thread after a successful style transfer; stores the style on the panel's draw params. */
internal fun EditorViewModel.applyArtTransferResult(panel: Int, style: String) {
    // A panel with no draw params yet starts from defaults, so the style is still recorded.
    val currentParam = state.imageDrawParams[panel] ?: ImageDrawParam()
    state = state.copy(
        imageDrawParams = state.imageDrawParams + (panel to currentParam.copy(artStyle = style)),
        isLoading = false,
        hasUnsavedChanges = true,
    )
}
