/*
 * Defines the editor's events as a sealed hierarchy of immutable payloads, so a `when` over
 * EditorAction can list every case without an else branch. Panel events name their panel by Int,
 * while callout and text events name their item by String id.
 */
package com.belnolor.comicmaker.ui.editor.state

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import com.belnolor.comicmaker.models.CalloutModel
import com.belnolor.comicmaker.models.ImageDrawParam
import com.belnolor.comicmaker.models.TextModel
import com.belnolor.comicmaker.ui.compose.ShareChoice
import com.belnolor.comicmaker.ui.screens.canvases.SFX

/**
 * Define the possible actions, or "events",
 * that can occur within the comic editor screen that would require a state update.
 */
sealed class EditorAction {
    /**
     * The index is nullable, so one action type covers both choosing a panel and carrying no
     * panel.
     */
    data class SelectPanel(val index: Int?) : EditorAction()
    data class RemoveImage(val panel: Int) : EditorAction()
    data class RemoveBackground(val panel: Int) : EditorAction()
    data class SetImage(val panel: Int, val bitmap: Bitmap) : EditorAction()
    data class ApplyArtTransfer(val panel: Int, val style: String) : EditorAction()

    data class UpdateTransform(val panel: Int, val scale: Float, val offsetX: Float, val offsetY: Float) : EditorAction()

    data class PopImage(val panel: Int, val depth: Float, val smooth: Float, val threshold: Float, val outline: Boolean) : EditorAction()
    data class SetImagePop(val panel: Int, val bitmap: Bitmap) : EditorAction()
    data class UpdateImageDrawParam(val panel: Int, val params: ImageDrawParam) : EditorAction()

    data class SetSFX(val panel: Int, val sfx: SFX) : EditorAction()
    data class DeleteSFX(val panel: Int) : EditorAction()

    data class AddCallout(val panel: Int, val callout: CalloutModel) : EditorAction()
    /**
     * Data class equality compares the update lambda by reference, so two UpdateCallout values
     * built from separate but identical lambdas are not equal.
     */
    data class UpdateCallout(val id: String, val update: (CalloutModel) -> CalloutModel) : EditorAction()
    data class SelectCallout(val id: String?) : EditorAction()
    data class DeleteCallout(val id: String) : EditorAction()

    data class AddText(val text: TextModel) : EditorAction()
    /**
     * Unlike UpdateCallout, this carries the whole replacement TextModel rather than a function
     * applied to the current one.
     */
    data class UpdateText(val text: TextModel) : EditorAction()
    data class SelectText(val id: String?) : EditorAction()
    data class DeleteText(val id: String) : EditorAction()

    data class SetPageColor(val color: Color) : EditorAction()
    data class UpdateCanvasSize(val size: IntSize) : EditorAction()
    data class UpdateAspectRatio(val ratio: Float) : EditorAction()

    /**
     * Size and format are plain Strings, so the compiler does not restrict which values can be
     * sent.
     */
    data class Export(val size: String, val format: String) : EditorAction()
    /**
     * Save has no payload, so a single shared object instance stands for every save event.
     */
    object Save : EditorAction()
    data class Share(val option: ShareChoice) : EditorAction()
}
