/*
 * Runs the gallery export of the current project with the chosen size, type and font, then clears
 * the progress flag, which is reached only after the export returns.
 */
package com.belnolor.comicmaker

import android.graphics.Typeface
import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.helper.exportToGallery
import com.belnolor.comicmaker.models.MangaBookProjectData

suspend fun exportProjectToGallery(
    activity: MangaEditorActivity,
    size: String,
    type: String,
    font: Typeface,
    project: MutableState<MangaBookProjectData>,
    showProgress: MutableState<Boolean>
) {
    val model = project.value
    model.exportToGallery(
        activity,
        size,
        type,
        font
    )
    showProgress.value = false
}
