/*
 * Renders the current page to a 1080p JPG through the repository's gallery export, then asks the
 * UI to share it with the chosen platform. The export runs on the caller's context, while state
 * changes and event sends switch to the main dispatcher. isExporting is reset on success, on a
 * null result and on an exception alike.
 */
package com.belnolor.comicmaker.ui.editor

import android.graphics.Typeface
import android.util.Log
import com.belnolor.comicmaker.data.repository.ProjectRepository
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.ui.compose.ShareChoice
import com.belnolor.comicmaker.ui.editor.state.EditorEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EditorViewModel.shareProjectImage(
    repository: ProjectRepository,
    layout: MangaLayout,
    typeface: Typeface,
    socialMediaPlatform: ShareChoice
) {
    try {
        // Callouts are held as grouped collections, so their values are flattened into one list
        // for the export.
        val uri = repository.exportToGallery(
            layout = layout,
            images = state.images,
            imagesPop = state.imagesPop,
            transforms = state.imageTransforms,
            imageDrawParams = state.imageDrawParams,
            sfx = state.sfxData,
            callouts = state.callouts.values.flatten(),
            texts = state.texts,
            font = typeface,
            sizePreset = "1080p",
            format = "JPG",
            artTransfer = artTransfer,
            pageColor = state.pageColor,
            aspectRatio = state.aspectRatio
        )
        withContext(Dispatchers.Main) {
            // Clear the busy flag set when the share started
            state = state.copy(isExporting = false)

            // A null URI means the export produced no image. It is reported only as an error event
            // and, unlike the exception path, leaves state.error unset.
            if (uri != null) {
                // Send event to launch social media intent
                _events.send(EditorEvent.ShareImage(uri, socialMediaPlatform))
            } else {
                _events.send(EditorEvent.Error("Share failed: Image generation failed"))
            }
        }
    } catch (e: Exception) {
        Log.e("EditorViewModel", "Share failed", e)
        withContext(Dispatchers.Main) {
            // The busy flag is cleared on every outcome, so a failed share does not stay
            // pending.
            state = state.copy(
                isExporting = false,
                error = "Share failed: ${e.message}"
            )
            // The same message goes both to state.error and to a one-off Error event.
            _events.send(EditorEvent.Error("Share failed: ${e.message}"))
        }
    }
}
