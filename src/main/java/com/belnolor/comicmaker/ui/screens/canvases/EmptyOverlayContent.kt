/*
 * Provides one shared composable that draws nothing, for use as overlay content.
 */
package com.belnolor.comicmaker.ui.screens.canvases

import androidx.compose.runtime.Composable

val emptyOverlayContent: @Composable (() -> Unit) = {}
