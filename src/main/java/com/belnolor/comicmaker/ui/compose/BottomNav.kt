/*
 * Builds the app's bottom navigation. MangaBottomNavBar draws one bar item per BottomNavItem and
 * navigates when an item is tapped. MangaNavHost maps each item's route to a screen and starts on
 * Home. Both need the same NavHostController so that the bar's selected item, read from that
 * controller's current back stack entry, follows the screen the host is showing.
 */
package com.belnolor.comicmaker.ui.compose

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import com.ralvitix.fontawesomecomposelib.FaIcon
import com.belnolor.comicmaker.helper.resString
import com.belnolor.comicmaker.launchManga
import com.belnolor.comicmaker.ui.screens.HomeScreen
import com.belnolor.comicmaker.ui.screens.LayoutsScreen

@Composable
fun MangaBottomNavBar(navController: NavHostController) {
    val items = listOf(
        BottomNavItem.Home,
        BottomNavItem.Project,
        BottomNavItem.Layouts,
        BottomNavItem.Settings,
    )
    NavigationBar {
        // This is read as state, so the bar recomposes and moves the selection whenever the back
        // stack changes. The route is null when there is no current entry, and then no item is
        // selected.
        val currentBackStackEntry by navController.currentBackStackEntryAsState()
        val currentRoute = currentBackStackEntry?.destination?.route
        items.forEach { screen ->
            NavigationBarItem(
                icon = { FaIcon(faIcon = screen.icon, size = 24.dp, tint = Color.White) },
                label = { Text(resString(screen.label).uppercase()) },
                selected = currentRoute == screen.route,
                onClick = {
                    if (currentRoute != screen.route) {
                        navController.navigate(screen.route) {
                            // Popping back to the start destination with saveState keeps at most
                            // one copy of each tab on the stack. Together with launchSingleTop and
                            // restoreState, this brings back a tab's saved state when it is chosen
                            // again. The route check above skips navigating when the tapped tab is
                            // already shown.
                            popUpTo(navController.graph.startDestinationId) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    }
                },
                colors = NavigationBarItemDefaults.colors(
                    indicatorColor = Color.Magenta,
                    selectedTextColor = Color.Magenta,
                    selectedIconColor = Color.Magenta,
                )
            )
        }
    }
}

@Composable
fun MangaNavHost(
    navController: NavHostController,
    context: Context
) {
    NavHost(
        navController = navController,
        startDestination = BottomNavItem.Home.route
    ) {
        composable(
            BottomNavItem.Project.route,
            content = ComposableSingletonsBottomNav.mangaPagesScreen
        )
        composable(BottomNavItem.Home.route) { HomeScreen(navController) }
        // Choosing a layout leaves this graph: the project goes to launchManga along with the
        // Context passed into MangaNavHost.
        composable(BottomNavItem.Layouts.route) {
            LayoutsScreen(
                onLayoutSelected = { project ->
                    launchManga(context, project)
                }
            )
        }
        composable(
            BottomNavItem.Settings.route,
            content = ComposableSingletonsBottomNav.settingsScreen
        )
    }
}
