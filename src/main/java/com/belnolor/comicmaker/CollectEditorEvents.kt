package com.belnolor.comicmaker

import kotlinx.coroutines.flow.collectLatest

/** Kolektor SharedFlow untuk event editor */
internal suspend fun EditorActivity.collectEditorEvents() {
    // This never returns on its own, because SharedFlow collection runs until cancelled. Handlers
    // don't suspend, so collectLatest never cuts one short.
    viewModel.events.collectLatest { event -> handleEditorEvent(event) }
}
