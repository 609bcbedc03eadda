/*
 * Keeps ready-made composable lambdas for the manga pages screen as vals of one object, so every
 * use gets the same instance: delete-project and cancel labels read from string resources, a
 * confirmation message, a white delete icon and an empty badge.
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

internal object MangaPagesScreenSingletons {
    /**
     * The RowScope receiver lets this fill a button's content slot.
     */
    val deleteProjectTextButtonContent: (@Composable (RowScope.() -> Unit)) = {
        Text(resString(R.string.delete_project))
    }

    val cancelTextButtonContent:(@Composable (RowScope.() -> Unit))= {
        Text(resString(R.string.cancel))
    }
    val deleteProjectText: @Composable (() -> Unit) = {
        Text(resString(R.string.delete_project))
    }

    val deleteProjectConfirmationText: @Composable (() -> Unit) = {
        Text(text = resString(R.string.delete_project_confirmation))
    }
    val deleteProjectIcon : @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.delete),
            contentDescription = "Delete Project",
            tint = Color.White,
        )
    }
    /**
     * The empty body draws nothing where a BoxScope badge slot is required.
     */
    val triangleBadgeContent : @Composable (BoxScope.() -> Unit) = {}

}
