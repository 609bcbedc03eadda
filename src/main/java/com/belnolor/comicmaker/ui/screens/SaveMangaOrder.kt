package com.belnolor.comicmaker.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.helper.saveBookProject
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.models.MangaProjectData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stores the grid's current page order in the book and saves the book. The "add-new-project" card
 * is no page and is left out.
 */
internal fun saveMangaOrder(
    coroutineScope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    mangaBookProjectData: MutableState<MangaBookProjectData?>,
    context: Context,
    projects: MutableState<List<MangaProjectData>>,
    lastSavedOrder: MutableState<List<String>>,
) {
    val book = mangaBookProjectData.value ?: return
    val updatedBook = book.copy(manga = projects.value.filter { it.id != "add-new-project" })
    mangaBookProjectData.value = updatedBook
    lastSavedOrder.value = projects.value.map { it.id }
    isSaving.value = true
    coroutineScope.launch {
        saveBookProject(context, updatedBook)
        isSaving.value = false
    }
}
