package com.belnolor.comicmaker

import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.helper.saveBookProject
import com.belnolor.comicmaker.models.MangaBookProjectData

/**
 * Saves whatever project value the state holds when called.
 */
suspend fun saveProject(
    activity: MangaEditorActivity,
    project: MutableState<MangaBookProjectData>
) {
    val projectState = project.value
    saveBookProject(activity, projectState)
}
