package com.belnolor.comicmaker.ui.editor

import com.belnolor.comicmaker.ui.editor.state.EditorEvent

/** Called on the main thread when an exception is thrown during the export process. */
internal suspend fun EditorViewModel.exportFailed(e: Exception) {
    state = state.copy(
        isExporting = false,
        error = "Export failed: ${e.message}",
    )
    // The same message goes both into state and out as a one-shot event.
    _events.send(EditorEvent.Error("Export failed: ${e.message}"))
}
