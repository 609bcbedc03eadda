/*
 * Keeps the add-text dialog's label lambdas in one object, so each property is built once and
 * every read returns the same instance.
 */
package com.belnolor.comicmaker.ui.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text

import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString

object ComposableSingletonsAddTextDialog {
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = resString(R.string.cancel))
    }

    internal val textFieldLabel: @Composable () -> Unit = {
        Text(text = "Text")
    }
}
