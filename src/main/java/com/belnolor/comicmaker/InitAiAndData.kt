/*
 * Fetches the AI tools from the application only on arm64-v8a devices, then parses the launch
 * intent and passes the parsed data on.
 */
package com.belnolor.comicmaker

import android.os.Build
import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.ui.editor.EditorIntentHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Inisialisasi AI & data di luar render lifecycle */
internal suspend fun EditorActivity.initAiAndData(dataLoaded: MutableState<Boolean>) {
    // Batasi inisialisasi AI ke ABI yang didukung.
    if (Build.SUPPORTED_ABIS.contains("arm64-v8a")) {
        aiToolManager = (application as KomikusApplication).aiToolManager
        val artTransfer = aiToolManager.artTransfer
        val bgRemover = aiToolManager.bgRemover
        val cartoonizer = aiToolManager.cartoonizer
        // View model fields are written on the main dispatcher, whatever thread the caller runs
        // on.
        withContext(Dispatchers.Main) {
            applyAiTools(artTransfer, bgRemover, cartoonizer)
        }
    }

    val initData = EditorIntentHandler(this, intent).parse()

    // A null parse result closes the activity instead of marking data as loaded.
    withContext(Dispatchers.Main) {
        loadEditorData(initData, dataLoaded)
    }
}
