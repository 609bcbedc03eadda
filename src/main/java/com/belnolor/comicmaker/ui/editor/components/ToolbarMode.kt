/*
 * Models the editor toolbar's states as a closed set of variants, each carrying the data its menu
 * needs. Because the class is sealed, a when over it can cover every case without an else branch.
 */
package com.belnolor.comicmaker.ui.editor.components

import com.belnolor.comicmaker.models.ArtEffect
import com.belnolor.comicmaker.models.CalloutModel
import com.belnolor.comicmaker.models.DrawParams
import com.belnolor.comicmaker.models.TextModel
import com.belnolor.comicmaker.ui.screens.canvases.SFX

sealed class ToolbarMode {
    data class BaseMenu(
        val sfxData: Map<Int, SFX>,
        val isBgRemoverReady: Boolean
    ) : ToolbarMode()

    data class TextEdit(val textModel: TextModel) : ToolbarMode()
    /**
     * The callout itself may be null, while its id and draw parameters must always be supplied.
     */
    data class CalloutEdit(
        val calloutId: String,
        val callout: CalloutModel?,
        val drawParams: DrawParams
    ) : ToolbarMode()

    data class PanelEdit(val panelIndex: Int, val hasImage: Boolean,
                         val currentEffect: ArtEffect,
                         val sfxData: Map<Int, SFX>,
                         val hasPopImage: Boolean,
                         val isBgRemoverReady: Boolean) : ToolbarMode()
}
