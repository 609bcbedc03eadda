package com.belnolor.comicmaker.ui.screens

import com.belnolor.comicmaker.models.MangaProjectData

class ItemContentTypeFunction(
    private val items: List<MangaProjectData>,
    val contentType: (Any?) -> Any? = ItemsDefaultContentType,
) : (Int) -> Any? {
    /**
     * Maps an index to its item for contentType; an out-of-range index throws. By default every
     * index gets content type null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
