/*
 * Exports the current project to a PDF, then clears the progress flag and opens the returned URI
 * in a PDF viewer. The export runs on the caller's dispatcher; only the viewer launch switches to
 * Main, with a new-task flag and a read grant for the URI.
 */
package com.belnolor.comicmaker

import android.content.Intent
import android.graphics.Typeface
import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.helper.exportToPDF
import com.belnolor.comicmaker.models.MangaBookProjectData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportProjectToPdf(
    activity: MangaEditorActivity,
    font: Typeface,
    project: MutableState<MangaBookProjectData>,
    showProgress: MutableState<Boolean>
) {
    val mangaProject: MangaBookProjectData = project.value
    val pdfUri = mangaProject.exportToPDF(
        activity,
        font
    )
    showProgress.value = false
    withContext(Dispatchers.Main) {
        val viewIntent = Intent(Intent.ACTION_VIEW, pdfUri)
        viewIntent.setDataAndType(pdfUri, "application/pdf")
        viewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        activity.startActivity(viewIntent)
    }
}
