/*
 * Draws one tab in a lazy list of panel-count choices, with the shared selectedPanel state holding
 * the chosen value. Each call looks up the value at index and marks the tab selected when it
 * equals that state. A click writes the value back, so every tab recomposes against the new
 * selection.
 */
package com.belnolor.comicmaker.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

private class LayoutPanelTabItem(
    private val items: List<Int>,
    private var selectedPanel: MutableIntState
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the list access throws; the stored value, not the
        // index, is what gets compared and saved.
        val item = items[index]
        Box(modifier = Modifier.padding(top = 12.dp, end = 2.dp)) {
            // Because tabs compare by value, duplicate values in items show as selected together.
            val isSelected = item == selectedPanel.intValue
            // Only the top corners are rounded, and the selected tab uses the surface colour while
            // the others use surfaceVariant; value 0 is labelled Favorite, and 4, for example,
            // reads "4 panels".
            Tab(
                selected = isSelected,
                onClick = {
                    selectedPanel.intValue = item
                },
                modifier = Modifier
                    .clip(
                        RoundedCornerShape(
                            topStart = 12.dp,
                            topEnd = 12.dp,
                            bottomEnd = 0.dp,
                            bottomStart = 0.dp,
                        )
                    )
                    .background(color = if (isSelected) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.surfaceVariant),
                content = {
                    Text(
                        text = if (item == 0) "Favorite" else "$item panels",
                        modifier = Modifier.padding(
                            horizontal = 16.dp,
                            vertical = 8.dp,
                        )
                    )
                }
            )

        }

    }
}
