package com.belnolor.comicmaker.ui.screens

import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.models.MangaBookProjectData

/**
 * This function reload the current manga project pages
 * @param nonProjectManga this is the manga that is not mark as project
 * @param mangas this is the list of marked manga
 * @param projects this is the current project manga list
 * @param withAddNewProject whether the "add-new-project" entry comes first
 */
internal fun reloadPages(
    nonProjectManga: MangaBookProjectData,
    mangas: List<MangaBookProjectData>,
    projects: MutableState<List<MangaBookProjectData>>,
    withAddNewProject: Boolean = false,
) {
    // Replaces the whole list in a fixed order: the "add-new-project" entry when asked, then
    // nonProjectManga, then mangas in order; a fresh list replaces the state value.
    projects.value =
        mutableListOf<MangaBookProjectData>().apply {
            if (withAddNewProject) add(MangaBookProjectData("add-new-project"))
            add(nonProjectManga)
            addAll(
                mangas
            )
        }
}
