/*
 * Turns a per-item content-type function into an index-based one; an index outside items throws.
 */
package com.belnolor.comicmaker.ui.screens

internal class GridItemContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
