package com.belnolor.comicmaker.ui.screens

private class ItemKeyFunction(
    val key: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps an index to its item and passes that item to key; the index must lie within items or
     * the list access throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
