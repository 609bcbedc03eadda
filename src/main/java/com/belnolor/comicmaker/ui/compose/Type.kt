/*
 * Declares an enum with the two constants FILL and STROKE.
 */
package com.belnolor.comicmaker.ui.compose

enum class Type{
    FILL, STROKE
}
