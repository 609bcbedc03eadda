/*
 * Builds one thumbnail from up to five of a project's manga thumbnail paths, then sets the manga
 * count and bitmap on the main thread.
 */
package com.belnolor.comicmaker.ui.screens

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.helper.getThumbnail
import com.belnolor.comicmaker.models.MangaBookProjectData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadProjectThumb(
    project: MangaBookProjectData,
    count: MutableIntState,
    thumbBitmap: MutableState<Bitmap>
) {
    val mangas = project.manga
    val thumbnails = mangas.mapNotNull {
        it.thumbnailPath
    }.take(5).reversed()
    Log.e("Non project thumb", thumbnails.toString())
    val thumb = getThumbnail(thumbnails)
    // The Compose state is written on the main thread once the thumbnail is ready, and the count
    // covers every manga, even those without a path.
    withContext(Dispatchers.Main) {
        count.intValue = project.manga.size
        thumbBitmap.value = thumb
    }
}
