/*
 * Clears the saving and unsaved-changes flags, then sends a SaveCompleted editor event.
 */
package com.belnolor.comicmaker.ui.editor

import com.belnolor.comicmaker.ui.editor.state.EditorEvent

internal suspend fun notifySaveCompleted(viewModel: EditorViewModel) {
    viewModel.state = viewModel.state.copy(isSaving = false, hasUnsavedChanges = false)
    viewModel._events.send(EditorEvent.SaveCompleted)
}
