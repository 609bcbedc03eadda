package com.belnolor.comicmaker.ui.screens

import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.models.MangaBookProjectData

private fun reloadPages(
    nonProjectManga: MangaBookProjectData,
    mangas: List<MangaBookProjectData>,
    projects: MutableState<List<MangaBookProjectData>>,
) {
    // nonProjectManga always comes first, then mangas in order; a fresh list replaces the state
    // value.
    projects.value =
        mutableListOf<MangaBookProjectData>(
            nonProjectManga
        ).apply {
            addAll(
                mangas
            )
        }
}
