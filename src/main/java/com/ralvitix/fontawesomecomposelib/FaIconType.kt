package com.ralvitix.fontawesomecomposelib

import androidx.annotation.DrawableRes

/**
 * Every subtype passes its id straight through, so src is the drawable id for any style.
 */
sealed class FaIconType(@get: DrawableRes val src: Int){
    class SolidIcon(private val icon: Int): FaIconType(icon)
    class RegularIcon(private val icon: Int): FaIconType(icon)
    class BrandIcon(private val icon: Int): FaIconType(icon)
}
