/*
 * Loads all saved projects, makes one thumbnail from up to five of their thumbnail paths, and
 * publishes the count and bitmap on the main thread.
 */
package com.belnolor.comicmaker.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.helper.getProjectListManga
import com.belnolor.comicmaker.helper.getThumbnail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadNonProjectThumb(
    context: Context,
    count: MutableIntState,
    thumbBitmap: MutableState<Bitmap>
) {
    val projectEntities = getProjectListManga(context)
    val projectCount = projectEntities.size
    // Nulls are dropped before take(5), and then the order is reversed: paths [a, null, b] become
    // [b, a].
    val thumbnails = projectEntities.mapNotNull {
        it.thumbnailPath
    }.take(5).reversed()
    Log.e("Non project thumb", thumbnails.toString())
    val thumb = getThumbnail(thumbnails)
    withContext(Dispatchers.Main) {
        // Counts every project, including those without a thumbnail path.
        count.intValue = projectCount
        thumbBitmap.value = thumb
    }
}
