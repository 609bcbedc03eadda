package com.belnolor.comicmaker.ui.screens

import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.models.MangaProjectData

/** Opens the delete dialog for a project. */
private class ProjectItemDeleteAction(
    private val project: MangaProjectData,
    private val showDeleteDialog: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The add-new-project card never opens the delete dialog, which holds the id of the
        // project to delete.
        if (project.id != "add-new-project") {
            showDeleteDialog.value = project.id
        }
    }
}

/** The long-click handler of a project grid cell. */
internal fun createDeleteRequestAction(
    project: MangaProjectData,
    showDeleteDialog: MutableState<String?>,
): () -> Unit = ProjectItemDeleteAction(project, showDeleteDialog)
