/*
 * Provides content for two navigation destinations: each lambda has the shape navigation-compose
 * expects for a composable route's content, ignores its NavBackStackEntry argument, and draws
 * MangaPagesScreen or SettingsScreen with no parameters.
 */
package com.belnolor.comicmaker.ui.compose

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.belnolor.comicmaker.ui.screens.MangaPagesScreen
import com.belnolor.comicmaker.ui.screens.SettingsScreen

public object ComposableSingletonsBottomNav {
    internal val mangaPagesScreen: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        MangaPagesScreen()
    }

    internal val settingsScreen: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        SettingsScreen()
    }
}
