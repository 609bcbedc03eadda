package com.belnolor.comicmaker.ui.editor.components

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import com.belnolor.comicmaker.aitools.ArtTransfer
import com.belnolor.comicmaker.ui.compose.ArtTransferDialog

/**
 * The art style picker for a panel image: onApply gets the chosen style and its rendered bitmap,
 * or (null, null) when the dialog is dismissed.
 */
@Composable
fun ArtStyleDialog(
    artTransfer: ArtTransfer?,
    image: Bitmap,
    onApply: (style: String?, transformedImage: Bitmap?) -> Unit,
) {
    ArtTransferDialog(
        image = image,
        artTransfer = artTransfer,
        onDone = onApply
    )
}
