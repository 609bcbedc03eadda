/*
 * Turns each view-model event into a toast, a share or finishing the activity; a completed save is
 * only logged.
 */
package com.belnolor.comicmaker

import android.util.Log
import android.widget.Toast
import com.belnolor.comicmaker.helper.shareCreation
import com.belnolor.comicmaker.ui.editor.state.EditorEvent

/**
 * Handle single event dari ViewModel → ubah jadi Toast / Intent / finish().
 */
internal fun EditorActivity.handleEditorEvent(event: EditorEvent) {
    when (event) {
        is EditorEvent.SaveCompleted -> {
            Log.d("EditorActivity", "Save completed")
        }
        is EditorEvent.ExportCompleted -> {
            // An export with a null uri shows no toast and shares nothing.
            event.uri?.let { uri ->
                Toast.makeText(this, "Saved to gallery", Toast.LENGTH_LONG).show()
                shareImage(this, uri)
            }
        }
        is EditorEvent.Error -> {
            Toast.makeText(this, event.message, Toast.LENGTH_LONG).show()
        }
        is EditorEvent.ShowToast -> {
            Toast.makeText(this, event.message, Toast.LENGTH_SHORT).show()
        }
        is EditorEvent.NavigateBack -> {
            // The result code is set before finish() so it is delivered; a null code leaves the
            // result unchanged.
            event.resultCode?.let { setResult(it) }
            finish()
        }
        is EditorEvent.ShareImage -> {
            // A share option routes through shareCreation; without one the plain image share is
            // used.
            if (event.option != null) {
                shareCreation(this, event.uri, event.option)
            } else {
                shareImage(this, event.uri)
            }
        }
    }
}
