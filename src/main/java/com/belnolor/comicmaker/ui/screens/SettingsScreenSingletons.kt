/*
 * Holds two settings-screen composables as vals of one object: a 24 dp white Font Awesome right
 * arrow and a fixed, non-resource text label for clearing prefs in debug.
 */
package com.belnolor.comicmaker.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.ralvitix.fontawesomecomposelib.FaIcon
import com.ralvitix.fontawesomecomposelib.FaIcons

internal object SettingsScreenSingletons {
    val arrowRightIcon: @Composable (() -> Unit) = {
        FaIcon(
            faIcon = FaIcons.arrowRight,
            size = 24.dp,
            tint = Color.White,
        )
    }
    val debugCleanPrefsText: @Composable (() -> Unit)= {
        Text("Debug, clean prefs")
    }

}
