package com.belnolor.comicmaker.ui.screens

import com.belnolor.comicmaker.models.MangaProjectData

/**
 * Adapts an (index, item) key lambda to the index-only form; the index must be valid for items.
 */
class ItemKeyFunction(
    private val key: (Int, MangaProjectData) -> Any,
    private val items: List<MangaProjectData>
) : (Int) -> Any {
    /**
     * Maps an index to its item and passes both to key; the index must lie within items or the
     * list access throws.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
