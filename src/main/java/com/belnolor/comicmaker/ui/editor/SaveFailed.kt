/*
 * Ends saving, stores the error message and sends it as an Error event; hasUnsavedChanges stays
 * untouched.
 */
package com.belnolor.comicmaker.ui.editor

import com.belnolor.comicmaker.ui.editor.state.EditorEvent

internal suspend fun notifySaveFailed(viewModel: EditorViewModel, e: Exception) {
    viewModel.state = viewModel.state.copy(
        isSaving = false,
        error = "Save failed: ${e.message}",
    )
    viewModel._events.send(EditorEvent.Error("Save failed: ${e.message}"))
}
