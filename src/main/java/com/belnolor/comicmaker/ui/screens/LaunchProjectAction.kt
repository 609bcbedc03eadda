/*
 * Holds a project and a context; when invoked, it launches that project, or a new default project
 * for the placeholder id.
 */
package com.belnolor.comicmaker.ui.screens

import android.content.Context
import com.belnolor.comicmaker.models.MangaBookProjectData

internal class LaunchProjectAction(
    private val project: MangaBookProjectData,
    private val context: Context
) : (MangaBookProjectData) -> Unit {

    /**
     * The argument is unused, so only the captured project's id decides.
     */
    override fun invoke(it: MangaBookProjectData) {
        // The "add new" placeholder card starts a fresh, empty project
        if (project.id == "add-new-project") {
            context.launchProject(MangaBookProjectData())
        } else {
            context.launchProject(project)
        }
    }
}
