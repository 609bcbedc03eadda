package com.ralvitix.fontawesomecomposelib

import androidx.annotation.FontRes

/**
 * Each subtype passes its style's font as src and keeps its own icon id in icon.
 */
sealed class FaIconType(@get: FontRes val src: Int, val icon: Int){
    class SolidIcon(icon: Int): FaIconType(R.font.fa_solid_900, icon)
    class RegularIcon(icon: Int): FaIconType(R.font.fa_regular_400, icon)
    class BrandIcon(icon: Int): FaIconType(R.font.fa_brands_400, icon)
}
