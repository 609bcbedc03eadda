package com.belnolor.comicmaker.ui.compose

import androidx.compose.ui.graphics.Color
import com.ralvitix.fontawesomecomposelib.FaIconType

/**
 * One entry of an editor menu bar: a string resource title with a drawable and/or a FontAwesome
 * icon, drawn in selectedTint while isSelected. A non-empty childMenus replaces the bar's items.
 */
data class EditorMenuItems(
    val title: Int,
    val iconRes: Int? = null,
    val faIcon: FaIconType? = null,
    val onClick: () -> Unit,
    val isSelected: Boolean = false,
    val selectedTint: Color = Color.Yellow,
    val childMenus: List<EditorMenuItems> = emptyList(),
)
