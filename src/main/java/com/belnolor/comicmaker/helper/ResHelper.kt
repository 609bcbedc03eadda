/*
 * Composable wrapper that forwards a resource id and format arguments to stringResource.
 */
package com.belnolor.comicmaker.helper

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun resString(id: Int, vararg formatArgs: Any): String {
    return stringResource(id = id, *formatArgs)
}
