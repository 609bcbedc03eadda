/*
 * Saves the editor's current page: the project record is refreshed from the view model state and
 * passed to the repository, either as a page of a book project or as a standalone project. The
 * data the repository returns replaces projectData. Completion or failure is then reported on the
 * main dispatcher.
 */
package com.belnolor.comicmaker.ui.editor

import android.graphics.Typeface
import android.util.Log
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.toSize
import com.belnolor.comicmaker.data.repository.ProjectRepository
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.models.MangaProjectData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EditorViewModel.saveProjectPage(
    project: MangaProjectData,
    layout: MangaLayout,
    repository: ProjectRepository,
    typeface: Typeface
) {
    try {
        // The copy carries the live editor state plus a fresh updatedAt timestamp. The repository
        // also receives the same collections separately, along with the images and canvas size.
        val updatedData = project.copy(
            layout = layout,
            transforms = state.imageTransforms,
            imageDrawParams = state.imageDrawParams,
            sfx = state.sfxData,
            callouts = state.callouts,
            texts = state.texts,
            backgroundColor = state.pageColor.toArgb(),
            aspectRatio = state.aspectRatio,
            updatedAt = System.currentTimeMillis()
        )

        // A non-null bookProjectData routes the save through saveBookPage; otherwise the page is
        // saved as a standalone project.
        val savedData = if (state.bookProjectData != null) {
            repository.saveBookPage(
                bookProject = state.bookProjectData!!,
                layout = layout,
                projectData = updatedData,
                images = state.images,
                imagesPop = state.imagesPop,
                transforms = state.imageTransforms,
                imageDrawParams = state.imageDrawParams,
                sfx = state.sfxData,
                callouts = state.callouts,
                texts = state.texts,
                font = typeface,
                canvasSize = state.canvasSize.toSize()
            )
        } else {
            repository.saveProject(
                layout = layout,
                projectData = updatedData,
                images = state.images,
                imagesPop = state.imagesPop,
                transforms = state.imageTransforms,
                imageDrawParams = state.imageDrawParams,
                sfx = state.sfxData,
                callouts = state.callouts,
                texts = state.texts,
                font = typeface,
                canvasSize = state.canvasSize.toSize()
            )
        }
        // projectData is replaced only after a successful save, so a failure leaves the previous
        // record in place.
        projectData = savedData
        withContext(Dispatchers.Main) {
            notifySaveCompleted(this@saveProjectPage)
        }
    } catch (e: Exception) {
        // An exception from either repository call ends up here; it is logged and passed to
        // notifySaveFailed on the main dispatcher.
        Log.e("EditorViewModel", "Save failed", e)
        withContext(Dispatchers.Main) {
            notifySaveFailed(this@saveProjectPage, e)
        }
    }
}
