/*
 * Adapts a span rule that needs each project into the index-only span lambda of a lazy grid,
 * looking the project up in items.
 */
package com.belnolor.comicmaker.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.belnolor.comicmaker.models.MangaProjectData

class ItemSpanFunction(
    private val span: (LazyGridItemSpanScope, Int, MangaProjectData) -> GridItemSpan,
    private val items: List<MangaProjectData>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        // The index must be in range of items, so items has to match the list the grid shows.
        return span(scope, index, items[index])
    }
}
