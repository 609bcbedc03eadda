/*
 * A content-type function that ignores its item and always returns null.
 */
package com.belnolor.comicmaker.ui.screens

internal object DefaultContentType: (Any) -> Void? {
    override fun invoke(item: Any) = null
}
