/*
 * Declares an empty serializable sealed base class that has no members of its own.
 */
package com.belnolor.comicmaker.ui.screens.canvases

import kotlinx.serialization.Serializable

@Serializable
sealed class SFX {
}
