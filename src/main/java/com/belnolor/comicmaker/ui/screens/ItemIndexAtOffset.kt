package com.belnolor.comicmaker.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.geometry.Offset

/**
 * The index of the visible grid item under the offset (in the grid's own coordinates), or null
 * when the offset hits no item.
 */
fun LazyGridState.itemIndexAtOffset(offset: Offset): Int? =
    layoutInfo.visibleItemsInfo.firstOrNull { item ->
        offset.x >= item.offset.x && offset.x < item.offset.x + item.size.width &&
            offset.y >= item.offset.y && offset.y < item.offset.y + item.size.height
    }?.index
