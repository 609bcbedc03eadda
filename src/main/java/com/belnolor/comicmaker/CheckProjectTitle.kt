package com.belnolor.comicmaker

import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.models.MangaBookProjectData

suspend fun checkProjectTitle(
    project: MutableState<MangaBookProjectData>,
    showProjectSettings: MutableState<Boolean>
) {
    val title = project.value.title
    // Only a null title opens the settings; an empty title does not.
    val shouldDisplayDialog = title == null
    if (shouldDisplayDialog) {
        // Ask for the project settings while the project has no title
        showProjectSettings.value = true
    }
}
