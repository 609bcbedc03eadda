/*
 * Holds composable lambdas for the project screen as vals of one object, so each is built once and
 * shared: select-all, delete-page and cancel labels, a delete-page title and confirmation message
 * from string resources, a white delete icon and an empty badge.
 */
package com.belnolor.comicmaker.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString

internal object ProjectScreenSingletons {
    val selectAllButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(resString(R.string.select_all))
    }
    val deletePageTextButtonContent: (@Composable (RowScope.() -> Unit)) = {
        Text(resString(R.string.delete_page))
    }
    val cancelTextButtonContent: (@Composable (RowScope.() -> Unit)) = {
        Text(resString(R.string.cancel))
    }
    val deletePageText: @Composable (() -> Unit) = {
        Text(resString(R.string.delete_page))
    }

    val deletePageConfirmationText: @Composable (() -> Unit) = {
        Text(text = resString(R.string.delete_page_confirmation))
    }
    /**
     * Uses the same drawable, description and white tint as the manga pages screen's delete icon.
     */
    val deleteProjectIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.delete),
            contentDescription = "Delete Project",
            tint = Color.White,
        )
    }
    /**
     * Renders nothing and fills a BoxScope slot with no content.
     */
    val triangleBadgeContent: @Composable (BoxScope.() -> Unit) = {}
}
