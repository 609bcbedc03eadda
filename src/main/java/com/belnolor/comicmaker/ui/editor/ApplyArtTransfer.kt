package com.belnolor.comicmaker.ui.editor

import android.graphics.Bitmap
import android.util.Log

import com.belnolor.comicmaker.aitools.ArtTransfer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs an [ArtTransfer] style transfer and updates the editor state on the main thread,
 * either with the applied style or with an error message.
 *
 * @param transfer Style transfer engine to use for the operation.
 * @param img Bitmap used as the input to the model.
 * @param style Target style key.
 * @param panel Panel index associated with the image.
 */
internal suspend fun EditorViewModel.applyArtTransfer(transfer: ArtTransfer, img: Bitmap, style: String, panel: Int) {
    try {
        // Any return value is unused; success only records the style key for the panel.
        transfer.transfer(img, style)

        // State is only updated on Main; the transfer runs on the caller's dispatcher.
        withContext(Dispatchers.Main) { applyArtTransferResult(panel, style) }
    } catch (e: Exception) {
        Log.e("EditorViewModel", "Art transfer failed", e)
        // Failure also clears loading, through the Main-thread handler.
        withContext(Dispatchers.Main) { applyArtTransferFailure(e) }
    }
}
