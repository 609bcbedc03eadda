/*
 * Removes a panel image's background, then on the main dispatcher passes the result to
 * removeBackgroundApply, which also handles null, or a thrown exception to
 * removeBackgroundFailure.
 */
package com.belnolor.comicmaker.ui.editor

import android.graphics.Bitmap
import android.util.Log
import com.belnolor.comicmaker.aitools.BackgroundRemoverHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeBackgroundTask(
    remover: BackgroundRemoverHelper,
    img: Bitmap,
    viewModel: EditorViewModel,
    panel: Int,
) {
    try {
        // Only the depth is given; the other parameters keep their defaults
        val result = remover.removeBackground(img, 0.45f)
        withContext(Dispatchers.Main) {
            removeBackgroundApply(result, viewModel, panel)
        }
    } catch (e: Exception) {
        // Logged under the view model's tag; the stored error keeps only the exception message.
        Log.e("EditorViewModel", "Background removal failed", e)
        withContext(Dispatchers.Main) {
            removeBackgroundFailure(viewModel, e)
        }
    }
}
