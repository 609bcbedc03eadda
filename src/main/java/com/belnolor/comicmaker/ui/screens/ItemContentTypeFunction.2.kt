package com.belnolor.comicmaker.ui.screens

import com.belnolor.comicmaker.models.MangaProjectData

class ItemContentTypeFunction(
    private val items: List<MangaProjectData>
) : (Int) -> Any? {
    /**
     * Every index gets content type null, but an out-of-range index still throws.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
