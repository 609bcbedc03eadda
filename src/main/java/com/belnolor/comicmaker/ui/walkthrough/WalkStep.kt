/*
 * Immutable walkthrough step: a string-resource id, an image string and four flags, with isFinal
 * defaulting to false.
 */
package com.belnolor.comicmaker.ui.walkthrough

import androidx.annotation.StringRes

data class WalkStep(
    @param:StringRes val text: Int,
    val image : String ,
    val translucent: Boolean,
    val tapToContinue: Boolean,
    val blockTouch: Boolean,
    val isFinal: Boolean = false
)
