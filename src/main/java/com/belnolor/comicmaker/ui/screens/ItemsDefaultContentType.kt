/*
 * Content-type function that returns null for any item.
 */
package com.belnolor.comicmaker.ui.screens

internal object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
