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
    private val selectedItems: MutableState<List<Int>>,
    private val mangaBookProjectData: MutableState<MangaBookProjectData?>,
) : () -> Unit {
    override fun invoke() {
        // Show the new-project sheet, toggle the selection, or open the editor.
        when {
            // The add-new-project card is checked first, so it opens the sheet even in selection
            // mode.
            project.id == "add-new-project" ->  showLayoutBottom.setValue(true)
            isSelectionMode -> {
                // Selection is stored by grid index, and the contains check keeps each index in
                // the list at most once.
                if (selectedItems.getValue().contains(index)) {
                    selectedItems.setValue(selectedItems.getValue() - index)
                } else {
                    selectedItems.setValue(selectedItems.getValue() + index)
                }
            }
            else -> context.launchProjectEditor(project.id, mangaBookProjectData.getValue())
        }

    }
}
