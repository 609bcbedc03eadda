package com.belnolor.comicmaker

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnolor.comicmaker.helper.resString
import com.belnolor.comicmaker.models.MangaBookProjectData

/**
 * Asks for the size and the file type of an export of every page of the book to the gallery; the
 * labels are the values handed to onExport, as in the page editor's export dialog.
 */
@Composable
fun ExportAll(
    project: MangaBookProjectData,
    onDismiss: () -> Unit,
    onExport: (size: String, type: String) -> Unit,
) {
    var selectedRes by remember { mutableStateOf("1080p") }
    var selectedFormat by remember { mutableStateOf("JPG") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onExport(selectedRes, selectedFormat) }) {
                Text(resString(R.string.start_export))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(resString(R.string.cancel)) }
        },
        title = { Text(resString(R.string.export_all_pages)) },
        text = {
            Column {
                Text("${project.title ?: ""} (${project.manga.size})")
                Text(resString(R.string.export_desc))
                Spacer(Modifier.height(8.dp))
                ExportSizeAndType(
                    selectedRes, { selectedRes = it },
                    selectedFormat, { selectedFormat = it }
                )
            }
        }
    )
}
