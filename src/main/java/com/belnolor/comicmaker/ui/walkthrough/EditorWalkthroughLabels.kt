/*
 * Reusable button contents for the editor walkthrough. Each lambda runs in the RowScope of a
 * Material button's content slot and renders a localized string fetched through resString.
 */
package com.belnolor.comicmaker.ui.walkthrough

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString

internal object EditorWalkthroughLabels {

    // Button label "next"
    internal val nextLabel: @Composable RowScope.() -> Unit = {
        Text(resString(R.string.next))
    }

    // Button label "finish"
    internal val finishLabel: @Composable RowScope.() -> Unit = {
        Text(resString(R.string.finish))
    }
}
