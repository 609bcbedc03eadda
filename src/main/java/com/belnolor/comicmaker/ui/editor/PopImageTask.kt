/*
 * Removes a panel image's background with caller-supplied depth, smooth, threshold and outline
 * values, then passes the result or the exception to the editor view model on the main dispatcher.
 */
package com.belnolor.comicmaker.ui.editor

import android.graphics.Bitmap
import android.util.Log
import com.belnolor.comicmaker.aitools.BackgroundRemoverHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun popImageTask(
    remover: BackgroundRemoverHelper,
    img: Bitmap,
    depth: Float,
    smooth: Float,
    threshold: Float,
    outline: Boolean,
    viewModel: EditorViewModel,
    panel: Int,
) {
    try {
        // This call is not wrapped in withContext; only the two handoffs below switch to Main.
        val result = remover.removeBackground(img, depth, smooth, threshold, outline)
        withContext(Dispatchers.Main) {
            viewModel.popImageResult(result, panel)
        }
    } catch (e: Exception) {
        Log.e("EditorViewModel", "Pop image failed", e)
        withContext(Dispatchers.Main) {
            popImageFailure(viewModel, e)
        }
    }
}
