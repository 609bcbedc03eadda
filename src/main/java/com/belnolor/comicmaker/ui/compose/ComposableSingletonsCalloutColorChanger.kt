package com.belnolor.comicmaker.ui.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text

object ComposableSingletonsCalloutColorChanger {
    internal val applyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Apply")
    }

    internal val dialogTitle: @Composable () -> Unit = {
        Text(text = "Change Color")
    }

    internal val resetFillLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Reset")
    }

    /**
     * Same text as resetFillLabel but a separate instance, so the two never compare equal by
     * reference.
     */
    internal val resetStrokeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Reset")
    }
}
