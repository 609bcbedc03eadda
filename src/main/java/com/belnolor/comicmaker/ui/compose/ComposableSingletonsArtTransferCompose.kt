/*
 * Supplies cancel and apply labels for the art-transfer controls; each lambda takes a RowScope
 * receiver, matching a Material3 button's content slot, and is created once with the object.
 */
package com.belnolor.comicmaker.ui.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text

import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString

object ComposableSingletonsArtTransferCompose {
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = resString(R.string.cancel))
    }

    internal val applyLabel: @Composable RowScope.() -> Unit = {
        Text(text = resString(R.string.apply))
    }
}
