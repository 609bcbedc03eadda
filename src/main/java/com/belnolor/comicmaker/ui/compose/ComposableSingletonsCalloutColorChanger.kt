package com.belnolor.comicmaker.ui.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text

object ComposableSingletonsCalloutColorChanger {
    internal val `lambda$1777750541`: @Composable RowScope.() -> Unit = {
        Text(text = "Apply")
    }

    internal val `lambda$_1889559504`: @Composable () -> Unit = {
        Text(text = "Change Color")
    }

    internal val `lambda$_966851640`: @Composable RowScope.() -> Unit = {
        Text(text = "Reset")
    }

    /**
     * Same text as lambda$_966851640 but a separate instance, so the two never compare equal by
     * reference.
     */
    internal val `lambda$_1798716865`: @Composable RowScope.() -> Unit = {
        Text(text = "Reset")
    }
}
