/*
 * Renders one project card inside a lazy grid cell, looking up the project by position and pairing
 * it with a delete action that receives the shared dialog state and an open action that receives
 * the context.
 */
package com.belnolor.comicmaker.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.belnolor.comicmaker.models.MangaBookProjectData

/**
 * Grid item showing the project card for the entry at [index] of [items].
 */
@Composable
fun LazyGridItemScope.MangaBookProjectItem(
    items: List<MangaBookProjectData>,
    context: Context,
    showDeleteProjectDialog: MutableState<MangaBookProjectData?>,
    index: Int
) {
    // index must lie within items, or the list lookup throws IndexOutOfBoundsException.
    val project = items[index]
    MangaBookProjectCard(
        modifier = Modifier.fillMaxWidth(),
        project = project,
        onDelete = remember(project) {
            // Keyed on project, so the same action object is reused across recompositions until
            // this cell shows a different project.
            ShowDeleteProjectDialogAction(
                project,
                showDeleteProjectDialog
            )
        },
        openProject = remember(project, context) { LaunchProjectAction(project, context) }
    )
}
