package com.belnolor.comicmaker.ui.compose

import android.graphics.Typeface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Loads a font from the app's assets once per path; the default is the comic font.
 */
@Composable
fun rememberTypefaceFromAsset(path: String = "fonts/comic_sans.ttf"): Typeface {
    val context = LocalContext.current
    return remember(path) { Typeface.createFromAsset(context.assets, path) }
}
