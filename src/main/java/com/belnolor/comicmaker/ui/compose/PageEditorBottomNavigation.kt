/*
 * Renders the page editor's bottom bar as a horizontally scrolling row of menu entries with an
 * optional close button at its end. PageEditorBottomNavigation holds the opened parent item in
 * remembered local state. While that item has children, the row lists those children instead of
 * the top-level menus. Each entry is drawn by MenuItemUI, which runs the item's onClick and shows
 * its icon above its title. The close button first clears the local submenu, and otherwise hands
 * control back through changeToMainMenu.
 */
package com.belnolor.comicmaker.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralvitix.fontawesomecomposelib.FaIcon
import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString

@Composable
fun PageEditorBottomNavigation(
    types: EditSelectedMenuTypes,
    menus: List<EditorMenuItems>,
    changeToMainMenu: () -> Unit
) {
    // Null means the top-level menus are listed. It is not keyed to types or menus, so an open
    // submenu stays open when the caller passes new values, until the close button clears it.
    val selectedItem = remember {
        mutableStateOf<EditorMenuItems?>(
            null
        )
    }

    val state = rememberScrollState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, color = Color.Gray.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Gray.copy(alpha = 0.2f)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top

    ) {
        LazyRow(
            modifier = Modifier
                .weight(1f)
                .scrollable(
                    state,
                    orientation = Orientation.Horizontal,

                ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,


            ) {
            // True only after an item with at least one child was tapped; any other state falls
            // back to the top-level list.
            if (selectedItem.value?.childMenus?.isNotEmpty() == true) {

                // The !! rests on the check just above in the same composition pass. Children are
                // passed unchanged, so tapping a child that has its own children does not open a
                // deeper level.
                items(selectedItem.value!!.childMenus.size) {
                    MenuItemUI(selectedItem.value!!.childMenus[it])
                }
            } else {
                // copy swaps in a wrapper for onClick; the item's own onClick still runs after the
                // submenu is opened.
                items(menus.size) {
                    // A tap on an item with children also opens them as the submenu.
                    MenuItemUI(menus[it].copy(onClick = {
                        if (menus[it].childMenus.isNotEmpty()) selectedItem.value = menus[it]
                        menus[it].onClick()
                    }))
                }
            }


        }

        // Shown while a submenu is open, or whenever the caller is in a non-MAIN mode; on the main
        // menu with no submenu there is nothing to close.
        if (selectedItem.value?.childMenus?.isNotEmpty() == true || types != EditSelectedMenuTypes.MAIN) {

            Spacer(modifier = Modifier.width(8.dp))

            // Leaves the open submenu first, otherwise returns to the main menu
            IconButton(
                onClick = {
                    if (selectedItem.value == null) {
                        // No submenu is open here, so the button is visible only because types is
                        // not MAIN.
                        changeToMainMenu()
                    } else {
                        // Only the local selection is reset; types is untouched, so the button may
                        // stay visible for a second tap.
                        selectedItem.value = null
                    }
                },
                modifier = Modifier
                    .size(80.dp)
                    .align(alignment = Alignment.CenterVertically),
                content = {
                    Icon(
                        painter = painterResource(id = R.drawable.close),
                        contentDescription = "Close",
                        modifier = Modifier.size(24.dp),
                    )
                })


        }


    }


}

/**
 * Fixed 74 by 84 dp cell; clickable comes before padding, so the padded area is part of the tap
 * target.
 */
@Composable
fun MenuItemUI(
    item: EditorMenuItems,
) {
    Column(
        modifier = Modifier
            .width(74.dp)
            .height(84.dp)
            .clickable {
                item.onClick()
            }
            .padding(start = 8.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {

        // Both icon kinds are optional: if both are set both are drawn, and if neither is set only
        // the title shows. Selected items use selectedTint, others white.
        item.iconRes?.let {
            Icon(
                painter = painterResource(id = it),
                contentDescription = resString(item.title),
                modifier = Modifier.size(24.dp),
                tint = if (item.isSelected) {
                    item.selectedTint;
                } else {
                    Color.White
                },
            )
        }
        item.faIcon?.let {

            FaIcon(
                faIcon = it,
                modifier = Modifier.size(24.dp),
                size = 24.dp,
                tint = if (item.isSelected) {
                    item.selectedTint;
                } else {
                    Color.White
                },
            )
        }
        // With SpaceBetween this gap only matters when the cell is too small to separate icon and
        // title.
        Spacer(modifier = Modifier.height(4.dp))

        Text(
            text = resString(item.title),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
