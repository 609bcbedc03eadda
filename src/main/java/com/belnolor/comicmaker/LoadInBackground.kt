package com.belnolor.comicmaker

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load semua data & model AI di IO dispatcher.
 */
internal suspend fun EditorActivity.loadInBackground(dataLoaded: MutableState<Boolean>) {
    // The whole setup runs on IO, and state writes hop back to Main inside it.
    withContext(Dispatchers.IO) {
        initAiAndData(dataLoaded)
    }
}
