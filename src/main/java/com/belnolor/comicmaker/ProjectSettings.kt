package com.belnolor.comicmaker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnolor.comicmaker.helper.resString
import com.belnolor.comicmaker.models.MangaBookProjectData

/**
 * The book's settings: its title, whether it is made as reels, and the page background scale.
 * Save hands the three values to onSave and closes the dialog.
 */
@Composable
fun ProjectSettings(
    project: MangaBookProjectData,
    onDismissDialog: () -> Unit,
    onSave: (title: String, reels: Boolean, pageBackgroundScale: Float) -> Unit,
) {
    var title by remember { mutableStateOf(project.title ?: "") }
    var reels by remember { mutableStateOf(project.reels) }
    var pageBackgroundScale by remember { mutableFloatStateOf(project.pageBackgroundScale) }

    AlertDialog(
        onDismissRequest = onDismissDialog,
        title = { Text(resString(R.string.project_settings)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text(resString(R.string.project_title)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(resString(R.string.create_reels))
                    Switch(checked = reels, onCheckedChange = { reels = it })
                }
                Text("Page background scale: ${"%.2f".format(pageBackgroundScale)}")
                Slider(
                    value = pageBackgroundScale,
                    onValueChange = { pageBackgroundScale = it },
                    valueRange = 0.5f..2f
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(title, reels, pageBackgroundScale)
                    onDismissDialog()
                }) { Text(resString(R.string.save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismissDialog) { Text(resString(R.string.cancel)) }
        }
    )
}
