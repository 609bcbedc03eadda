/*
 * Stores a panel's popped bitmap, or only ends loading.
 */
package com.belnolor.comicmaker.ui.editor

import android.graphics.Bitmap

internal fun EditorViewModel.popImageResult(result: Bitmap?, panel: Int) {
    if (result != null) {
        state = state.copy(
            imagesPop = state.imagesPop + (panel to result),
            isLoading = false,
            hasUnsavedChanges = true,
        )
    } else {
        // A null result keeps any earlier popped image and leaves unsaved changes unset.
        state = state.copy(isLoading = false)
    }
}
