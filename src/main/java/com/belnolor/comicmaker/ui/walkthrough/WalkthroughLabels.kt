/*
 * Button content lambdas for the walkthrough, run in a button's RowScope content slot. The skip
 * label forces white text, while the back label keeps the button's default content colour.
 */
package com.belnolor.comicmaker.ui.walkthrough

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString

internal object WalkthroughLabels {

    // TextButton label "skip"
    internal val skipLabel: @Composable RowScope.() -> Unit = {
        Text(resString(R.string.skip), color = Color.White)
    }

    // OutlinedButton label "back"
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(resString(R.string.back))
    }
}
