package com.belnolor.comicmaker.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.models.MangaProjectData

/** Opens a project or toggles multi-select when a manga card is tapped. */
private class ProjectItemClickAction(
    private val project: MangaProjectData,
    private val isSelectionMode: Boolean,
    private val index: Int,
    private val context: Context,
    private val showLayoutBottom: MutableState<Boolean>,
    private val selectedItems: MutableState<Set<Int>>,
    private val mangaBookProjectData: MutableState<MangaBookProjectData?>,
) : () -> Unit {
    override fun invoke() {
        // Show the new-project sheet, toggle the selection, or open the editor.
        when {
            // The add-new-project card is checked first, so it opens the sheet even in selection
            // mode.
            project.id == "add-new-project" ->  showLayoutBottom.value = true
            isSelectionMode -> {
                // Selection is stored by grid index, and the contains check keeps each index in
                // the set at most once.
                if (selectedItems.value.contains(index)) {
                    selectedItems.value = selectedItems.value - index
                } else {
                    selectedItems.value = selectedItems.value + index
                }
            }
            else -> context.launchProjectEditor(project.id, mangaBookProjectData.value)
        }

    }
}

/** The tap handler of a project grid cell. */
internal fun createSelectionOrNavigateAction(
    project: MangaProjectData,
    isSelectionMode: Boolean,
    index: Int,
    context: Context,
    showLayoutBottom: MutableState<Boolean>,
    selectedItems: MutableState<Set<Int>>,
    mangaBookProjectData: MutableState<MangaBookProjectData?>,
): () -> Unit = ProjectItemClickAction(
    project,
    isSelectionMode,
    index,
    context,
    showLayoutBottom,
    selectedItems,
    mangaBookProjectData,
)
