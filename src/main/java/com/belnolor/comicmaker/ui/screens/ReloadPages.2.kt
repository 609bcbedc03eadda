package com.belnolor.comicmaker.ui.screens

import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.models.MangaBookProjectData

/**
 * This function reload the current manga project pages
 * @param nonProjectManga this is the manga that is not mark as project
 * @param mangas this is the list of marked manga
 * @param projects this is the current project manga list
 */
internal suspend fun reloadMangaPages(
    nonProjectManga: MangaBookProjectData,
    mangas: List<MangaBookProjectData>,
    projects: MutableState<List<MangaBookProjectData>>
) {
    // Replaces the whole list in a fixed order: the "add-new-project" entry, then nonProjectManga,
    // then mangas. Three mangas give five entries.
    projects.value = listOf(
        MangaBookProjectData("add-new-project"),
        nonProjectManga
    ) + mangas
}
