package com.belnolor.comicmaker.ui.screens

private class ItemContentTypeFunction(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps an index to its item for contentType; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
