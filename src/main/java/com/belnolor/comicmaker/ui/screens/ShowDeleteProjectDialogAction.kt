/*
 * Handler that stores its captured project in the shared delete-dialog state and ignores the
 * argument passed to invoke.
 */
package com.belnolor.comicmaker.ui.screens

import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.models.MangaBookProjectData

internal class ShowDeleteProjectDialogAction(
    private val project: MangaBookProjectData,
    private val showDeleteProjectDialog: MutableState<MangaBookProjectData?>
) : (MangaBookProjectData) -> Unit {

    override fun invoke(it: MangaBookProjectData) {
        showDeleteProjectDialog.value = project
    }
}
