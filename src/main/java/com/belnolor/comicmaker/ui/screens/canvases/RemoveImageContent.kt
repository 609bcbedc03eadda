/*
 * Supplies stateless composable slots for removing an image: a button label, a title, a
 * description and an icon. Each text comes from string resources, so it follows the device locale.
 */
package com.belnolor.comicmaker.ui.screens.canvases

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.ralvitix.fontawesomecomposelib.FaIcon
import com.ralvitix.fontawesomecomposelib.FaIcons
import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString

/**
 * The RowScope receiver matches the content lambda that Material 3 buttons take. It shows the same
 * text as removeImageTitle.
 */
val removeImageButtonContent: @Composable (RowScope.() -> Unit) = {
    Text(
        text = resString(R.string.remove_image)
    )
}
val removeImageTitle: @Composable (() -> Unit) = {
    Text(
        text = resString(R.string.remove_image)
    )
}
val removeImageText: @Composable (() -> Unit) = {
    Text(
        text = resString(R.string.remove_image_desc)
    )
}
/**
 * The modifier sets a 50 dp layout size, separate from the 24 dp size argument, and the tint is
 * always red.
 */
val removeImageIcon: @Composable (() -> Unit) = {
    FaIcon(
        faIcon = FaIcons.Trash,
        modifier = Modifier.size(size = 50.dp),
        size = 24.dp,
        tint = Color.Red
    )
}
