/*
 * Defines the bottom-bar destinations, each pairing a navigation route with a string resource
 * label and a solid Font Awesome icon.
 */
package com.belnolor.comicmaker.ui.compose

import com.ralvitix.fontawesomecomposelib.FaIconType
import com.ralvitix.fontawesomecomposelib.FaIcons
import com.belnolor.comicmaker.R

sealed class BottomNavItem(
    val route: String,
    val label: Int,
    val icon: FaIconType.SolidIcon
) {
    /**
     * Home's route is the start destination of MangaNavHost.
     */
    object Home : BottomNavItem("home", R.string.home, FaIcons.home)
    object Project : BottomNavItem("project", R.string.project, FaIcons.book)
    object Layouts : BottomNavItem("layouts", R.string.templates, FaIcons.columns)
    object Settings : BottomNavItem("settings", R.string.settings, FaIcons.cogs)
}
