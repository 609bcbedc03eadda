/*
 * A simpler step holding only a string-resource id and an image string.
 */
package com.belnolor.comicmaker.ui.walkthrough

import androidx.annotation.StringRes

data class WalkthroughStep(
    @param:StringRes val text: Int,
    val image : String ,
)
