/*
 * Runs as a suspend function inside a coroutine and sets the shared current-book state to the
 * given project. The scope argument is not used.
 */
package com.belnolor.comicmaker.ui.screens

import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.models.MangaBookProjectData
import kotlinx.coroutines.CoroutineScope

internal class ReloadProjectsSetCurrent(
    private val project: MangaBookProjectData,
    private val mangaBookProjectData: MutableState<MangaBookProjectData?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        mangaBookProjectData.value = project
    }
}
