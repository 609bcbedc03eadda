/*
 * Builds a panel's processed bitmap by applying the style transfer first and the effect second,
 * then stores it with its draw parameters in a snapshot map on the main thread.
 */
package com.belnolor.comicmaker.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.belnolor.comicmaker.models.ArtEffect
import com.belnolor.comicmaker.models.ImageDrawParam
import com.belnolor.comicmaker.ui.editor.EditorViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun processPanelImage(
    original: Bitmap,
    needsStyle: Boolean,
    viewModel: EditorViewModel,
    artStyle: String?,
    needsEffect: Boolean,
    effect: ArtEffect?,
    processedCache: SnapshotStateMap<Int, Pair<ImageDrawParam, Bitmap>>,
    panel: Int,
    params: ImageDrawParam
) {
    var processed: Bitmap = original
    if (needsStyle) {
        // A null artTransfer leaves the bitmap unchanged, and artStyle must be non-null here.
        processed = viewModel.artTransfer?.transfer(processed, artStyle!!) ?: processed
    }
    if (needsEffect) {
        // effect must be non-null whenever needsEffect is true.
        processed = effect!!.processBitmap(processed)
    }
    withContext(Dispatchers.Main) {
        processedCache[panel] = Pair(params, processed)
    }
}
