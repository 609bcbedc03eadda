package com.belnolor.comicmaker.ui.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text

import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString

/**
 * Lambdas live in an object so each is created once and reused on every recomposition.
 */
object ComposableSingletonsAddTextDialog {
    internal val `lambda$_661653751`: @Composable RowScope.() -> Unit = {
        Text(text = resString(R.string.cancel))
    }

    internal val `lambda$_1175930977`: @Composable () -> Unit = {
        Text(text = "Text")
    }
}
