/*
 * Defines the outcomes the editor reports: navigation, messages, errors, sharing, export and save.
 * Being sealed, handlers can match each case exhaustively.
 */
package com.belnolor.comicmaker.ui.editor.state

import android.net.Uri
import com.belnolor.comicmaker.ui.compose.ShareChoice

sealed class EditorEvent {
    data class NavigateBack(val resultCode: Int? = null) : EditorEvent()
    data class ShowToast(val message: String) : EditorEvent()
    data class Error(val message: String) : EditorEvent()
    data class ShareImage(val uri: Uri, val option: ShareChoice?) : EditorEvent()
    data class ExportCompleted(val uri: Uri?) : EditorEvent()
    object SaveCompleted : EditorEvent()
}
