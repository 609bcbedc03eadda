package com.belnolor.comicmaker.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import com.belnolor.comicmaker.ui.editor.EditorViewModel
import com.belnolor.comicmaker.ui.editor.state.EditorAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPickedImage(
    context: Context,
    uri: Uri,
    viewModel: EditorViewModel,
    panel: Int?
) {
    val stream = context.contentResolver.openInputStream(uri)
    // A null stream or undecodable data gives a null bitmap; then, or with no panel, no action is sent.
    val bitmap = BitmapFactory.decodeStream(stream)
    stream?.close()
    withContext(Dispatchers.Main) {
        if (bitmap != null && panel != null) {
            viewModel.onAction(EditorAction.SetImage(panel, bitmap))
        }
    }
}
