/*
 * Holds the app's Comic Sans font families, regular and bold, as Compose FontFamily values loaded
 * from bundled font resources, and resolves either one to a Typeface for a given context.
 */
package com.belnolor.comicmaker.helper

import android.content.Context

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.Typeface

import com.belnolor.comicmaker.R

object FontManager {
    val comicSans = FontFamily(
        Font(
            resId = R.font.comic_sans,
        )
    )

    val comicSansBold = FontFamily(
        Font(
            resId = R.font.comic_sans_b
        )
    )

    fun getComic(context: Context) = Typeface(context,comicSans)
    fun getComicBold(context: Context) = Typeface(context, comicSansBold)

}
