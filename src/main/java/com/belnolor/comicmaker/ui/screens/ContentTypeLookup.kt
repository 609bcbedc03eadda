/*
 * Adapts a per-item content-type function into a lookup by position in a fixed item list.
 */
package com.belnolor.comicmaker.ui.screens

internal class ContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
