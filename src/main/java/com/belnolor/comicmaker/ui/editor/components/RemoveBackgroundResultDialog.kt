package com.belnolor.comicmaker.ui.editor.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString

/**
 * Shows the image with its background removed; Apply hands it to onApply, Cancel or dismissing
 * discards it.
 */
@Composable
fun RemoveBackgroundResultDialog(
    result: Bitmap,
    onApply: (Bitmap) -> Unit,
    onDiscard: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDiscard,
        confirmButton = {
            TextButton(onClick = { onApply(result) }, content = DialogButtonLabels.applyLabel)
        },
        dismissButton = {
            TextButton(onClick = onDiscard, content = DialogButtonLabels.cancelLabel)
        },
        title = {
            Text(resString(R.string.remove_background))
        },
        text = {
            Image(
                bitmap = result.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(result.width.toFloat() / result.height.toFloat()),
                contentScale = ContentScale.Fit
            )
        }
    )
}
