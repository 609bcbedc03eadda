/*
 * Holds one fixed Apply label; its RowScope receiver fits a button's content slot.
 */
package com.belnolor.comicmaker.ui.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text

object ComposableSingletonsDepthSliders {
    internal val applyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Apply")
    }
}
