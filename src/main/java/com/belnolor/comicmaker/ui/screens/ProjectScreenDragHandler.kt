/*
 * Lets the user long-press a card in the project grid and drag it to a new slot, reordering the
 * shared projects list live as the pointer crosses other cards. draggedIndex follows the card's
 * current position and dragOffset accumulates its visual shift; both are cleared when a drag ends
 * or is cancelled. On drag end the id order is compared with lastSavedOrder, and saveMangaOrder
 * runs only when they differ. Every callback returns early while selection mode is on.
 */
package com.belnolor.comicmaker.ui.screens

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.models.MangaProjectData
import kotlinx.coroutines.CoroutineScope

/** Handles drag gestures while dragging manga cards in the project grid. */
internal class ProjectScreenDragHandler(
    private val isSelectionMode: Boolean,
    private val gridState: LazyGridState,
    private val draggedIndex: MutableState<Int?>,
    private val mangaBookProjectData: MutableState<MangaBookProjectData?>,
    private val dragOffset: MutableState<Offset>,
    private val projects: MutableState<List<MangaProjectData>>,
    private val lastSavedOrder: MutableState<List<String>>,
    private val isChanged: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val isSaving: MutableState<Boolean>,
    private val context: Context,
) : PointerInputEventHandler {
    /**
     * The drag callbacks fire only once a long press has been detected.
     */
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = { offset ->
                if (isSelectionMode) return@detectDragGesturesAfterLongPress
                draggedIndex.value = gridState.itemIndexAtOffset(offset)
                if (draggedIndex.value == 0 || mangaBookProjectData.value == null) {
                    // Index 0 is the fixed first card, and reordering needs loaded book data. A
                    // null index makes later onDrag calls skip the swap.
                    draggedIndex.value = null
                    dragOffset.value = Offset.Zero
                }
            },
            onDragCancel = {
                if (isSelectionMode) return@detectDragGesturesAfterLongPress
                draggedIndex.value = null
                dragOffset.value = Offset.Zero
            },
            onDragEnd = {
                if (isSelectionMode) return@detectDragGesturesAfterLongPress
                // Reset the dragged index and drag offset.
                draggedIndex.value = null
                dragOffset.value = Offset.Zero

                // Check if the order has changed.
                isChanged.value = projects.value.map { it.id } != lastSavedOrder.value
                if (isChanged.value) {
                    // Dragging b past c and back leaves ids [a,b,c], equal to a saved [a,b,c], so
                    // no save runs.
                    saveMangaOrder(
                        coroutineScope,
                        isSaving,
                        mangaBookProjectData,
                        context,
                        projects,
                        lastSavedOrder,
                    )
                }
            },
            onDrag = { change, offset ->
                if (isSelectionMode) return@detectDragGesturesAfterLongPress
                change.consume()
                dragOffset.value = dragOffset.value + offset

                val hoveredItem = gridState.itemIndexAtOffset(change.position)
                // Like dragging from it, dropping onto index 0 is refused: that card never moves.
                if (hoveredItem != null && hoveredItem != 0 && draggedIndex.value != null
                    && hoveredItem != draggedIndex.value
                ) {
                    // Moves by remove then insert: from 1 to 3 in [n,a,b,c], removing a gives
                    // [n,b,c], and inserting at 3 gives [n,b,c,a], so a lands on the hovered slot.
                    val from = draggedIndex.value!!
                    val to = hoveredItem
                    val list = projects.value.toMutableList()
                    val fromItem = list.removeAt(from)
                    list.add(to, fromItem)
                    projects.value = list
                    // Tracking the card's new index stops later onDrag calls from swapping it with
                    // the cell it already occupies.
                    draggedIndex.value = to
                }
            }
        )
    }
}
