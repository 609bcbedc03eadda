package com.belnolor.comicmaker

import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.helper.saveBookProject
import com.belnolor.comicmaker.models.MangaBookProjectData

/**
 * Saves whatever project value the state holds when called; a new book keeps the id it is saved
 * under.
 */
suspend fun saveProject(
    activity: MangaEditorActivity,
    project: MutableState<MangaBookProjectData>
) {
    val projectState = project.value
    val projectId = saveBookProject(activity, projectState)
    project.value = project.value.copy(id = projectId)
}
