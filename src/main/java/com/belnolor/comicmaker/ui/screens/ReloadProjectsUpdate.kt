/*
 * Runs as a suspend function and publishes the project list with a fixed "add-new-project" entry
 * first. It then records the resulting order of ids.
 */
package com.belnolor.comicmaker.ui.screens

import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.models.MangaProjectData
import kotlinx.coroutines.CoroutineScope

internal class ReloadProjectsUpdate(
    private val list: List<MangaProjectData>,
    private val projects: MutableState<List<MangaProjectData>>,
    private val lastSavedOrder: MutableState<List<String>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        projects.value = listOf(
            MangaProjectData(
                id = "add-new-project",
                updatedAt = System.currentTimeMillis()
            )
        ) + list

        // This must come after the assignment so the placeholder id is included. For example, the
        // list [a, b] is saved as [add-new-project, a, b].
        lastSavedOrder.value = projects.value.map { it.id }
    }
}
