/*
 * Turns a per-item key function into a lookup by position in items.
 */
package com.belnolor.comicmaker.ui.screens

internal class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
