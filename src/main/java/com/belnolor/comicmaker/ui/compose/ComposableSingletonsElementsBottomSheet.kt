/*
 * Holds one placeholder message lambda whose LazyItemScope receiver fits a lazy list item's
 * content, created once with the object.
 */
package com.belnolor.comicmaker.ui.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletonsElementsBottomSheet {
    /**
     * Padding applies on all four sides, and the style comes from the enclosing MaterialTheme when
     * composed.
     */
    internal val emptyListMessage: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No elements added yet.",
            modifier = Modifier.padding(16.dp),
            color = Color.Gray,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
