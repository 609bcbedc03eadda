/*
 * Draws an icon type's drawable as a square Material Icon.
 */
package com.ralvitix.fontawesomecomposelib

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Draws the icon's drawable at the given size, tinted.
 */
@Composable
fun FaIcon(
    faIcon: FaIconType,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    tint: Color = LocalContentColor.current
) {
    // A null contentDescription leaves the icon unlabeled for accessibility. By default the tint
    // follows LocalContentColor, so the icon matches the text around it.
    Icon(
        painter = painterResource(faIcon.icon),
        contentDescription = null,
        modifier = modifier.size(size),
        tint = tint
    )
}
