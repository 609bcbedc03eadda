/*
 * Key function that returns null for every item, whatever it is.
 */
package com.belnolor.comicmaker.ui.screens

internal object NullGridKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
