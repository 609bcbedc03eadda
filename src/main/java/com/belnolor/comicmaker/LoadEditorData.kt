package com.belnolor.comicmaker

import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.ui.editor.EditorIntentHandler

/** Sambungkan init data ke ViewModel atau tutup activity kalau data tidak valid */
internal fun EditorActivity.loadEditorData(
    initData: EditorIntentHandler.EditorInitData?,
    dataLoaded: MutableState<Boolean>
) {
    if (initData != null) {
        viewModel.initialize(initData)
        // Set only after initialize, so dataLoaded observers always see an initialized ViewModel.
        dataLoaded.value = true
    } else {
        // Without init data the activity closes and dataLoaded stays false.
        finish()
    }
}
