/*
 * Passes a snapshot of the editor state, including images, popped images, transforms, draw params,
 * effects, texts, page color and aspect ratio, to the repository's gallery export. It then
 * switches to the main thread to clear the exporting flag and report the outcome.
 */
package com.belnolor.comicmaker.ui.editor

import android.graphics.Typeface
import android.util.Log

import com.belnolor.comicmaker.data.repository.ProjectRepository
import com.belnolor.comicmaker.models.MangaLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Exports the current page to the gallery and reports the outcome on the main thread. */
internal suspend fun EditorViewModel.export(repository: ProjectRepository, layout: MangaLayout, typeface: Typeface, size: String, format: String) {
    try {
        // Callouts are kept as lists per key; they are flattened into one list, so the export gets
        // no grouping.
        val uri = repository.exportToGallery(
            layout,
            state.images,
            state.imagesPop,
            state.imageTransforms,
            state.imageDrawParams,
            state.sfxData,
            state.callouts.values.flatten(),
            state.texts,
            typeface,
            size,
            format,
            artTransfer,
            state.pageColor,
            state.aspectRatio,
        )

        withContext(Dispatchers.Main) { exportSucceeded(uri) }
    } catch (e: Exception) {
        Log.e("EditorViewModel", "Export failed", e)
        // Any thrown Exception resets isExporting and sends an error event.
        withContext(Dispatchers.Main) { exportFailed(e) }
    }
}
