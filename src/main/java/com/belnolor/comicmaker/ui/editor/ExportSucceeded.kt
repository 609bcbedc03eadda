package com.belnolor.comicmaker.ui.editor

import android.net.Uri

import com.belnolor.comicmaker.ui.editor.state.EditorEvent

/** Called on the main thread once the export has been written successfully. */
internal suspend fun EditorViewModel.exportSucceeded(uri: Uri?) {
    // The export flag is cleared first, because send may suspend until the event is received.
    state = state.copy(isExporting = false)
    _events.send(EditorEvent.ExportCompleted(uri))
}
