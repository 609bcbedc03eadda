package com.belnolor.comicmaker

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.belnolor.comicmaker.helper.resString
import com.belnolor.comicmaker.models.MangaBookProjectData

/**
 * Asks before every page of the book is written into one PDF in Documents.
 */
@Composable
fun ExportToPDF(
    project: MangaBookProjectData,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(resString(R.string.start_export)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(resString(R.string.cancel)) }
        },
        title = { Text(resString(R.string.export_to_pdf_title)) },
        text = {
            Column {
                Text("${project.title ?: ""} (${project.manga.size})")
                Text(resString(R.string.export_to_pdf_desc))
            }
        }
    )
}
