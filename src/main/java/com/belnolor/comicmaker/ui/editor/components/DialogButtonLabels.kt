/*
 * Holds two RowScope composable lambdas, the shape of Material button content, each showing a
 * string resource: the cancel text and the apply text.
 */
package com.belnolor.comicmaker.ui.editor.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString

@Suppress("unused")
internal object DialogButtonLabels {

    internal val cancelLabel: @Composable RowScope.() -> Unit =
            { Text(text = resString(R.string.cancel)) }

    internal val applyLabel: @Composable RowScope.() -> Unit =
            { Text(text = resString(R.string.apply)) }

}
