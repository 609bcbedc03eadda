/*
 * Renders one cell of a lazy project grid: it picks the project at the given index, scales and
 * fades the cell while it is being dragged, and hands a ProjectCard its selection flag and click
 * handlers. All drag, selection and dialog state lives in MutableState holders supplied by the
 * caller. This class only reads the dragged index, drag offset and selection set. It passes the
 * other holders on to the click and long-click action builders, which may write to them.
 */
package com.belnolor.comicmaker.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.models.MangaProjectData

internal class ProjectItemContent(
    private val items: List<MangaProjectData>,
    private val draggedIndex: MutableState<Int?>,
    private val dragOffset: MutableState<Offset>,
    private val isSelectionMode: Boolean,
    private val context: Context,
    private val selectedItems: MutableState<Set<Int>>,
    private val showLayoutBottom: MutableState<Boolean>,
    private val mangaBookProjectData: MutableState<MangaBookProjectData?>,
    private val showDeleteDialog: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items. The grid is expected to call this with an index taken
        // from the same list.
        val project = items[index]
        val isDragging = draggedIndex.value == index

        // Remembered per isDragging only. dragOffset.value is read inside the layer block, so
        // offset changes are picked up at draw time without rebuilding the lambda.
        val layerBlock: GraphicsLayerScope.() -> Unit = remember(isDragging) {
            {
                // A dragged card follows the drag offset and is drawn 5% larger and at 85%
                // opacity. Every other card keeps scale 1 and alpha 1, with no shift.
                DraggedItemLayerBlock(isDragging, dragOffset).invoke(this)
                alpha = if (isDragging) 0.85f else 1f
            }
        }
        // animateItem exists only on LazyGridItemScope, hence the with(scope). It animates cells
        // when their positions in the grid change.
        val modifier = with(scope) { Modifier.animateItem() }.graphicsLayer(layerBlock)

        Box(
            contentAlignment = Alignment.TopStart,
            modifier = modifier,
        ) {
            // Selection is tracked by grid index, not by project id.
            val isSelected = selectedItems.value.contains(index)

            // Rebuilt whenever the project, mode, index or context changes. The state holders are
            // not keys, so the same references are assumed across recompositions.
            val onClick = remember(project, isSelectionMode, index, context) {
                createSelectionOrNavigateAction(
                    project,
                    isSelectionMode,
                    index,
                    context,
                    showLayoutBottom,
                    selectedItems,
                    mangaBookProjectData,
                )
            }
            // Keyed on the project alone, so the handler targets whichever project now sits in
            // this cell.
            val onLongClick = remember(project) {
                createDeleteRequestAction(project, showDeleteDialog)
            }
            ProjectCard(
                project = project,
                isSelectionMode = isSelectionMode,
                isSelected = isSelected,
                onClick = onClick,
                onLongClick = onLongClick,
                index = index,
            )

        }
    }
}
