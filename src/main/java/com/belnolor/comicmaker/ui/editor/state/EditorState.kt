/*
 * Holds the editor screen's state as one immutable snapshot. It covers the page layout and look,
 * per-panel images, transforms, effects and callouts keyed by Int, the page-wide texts, the
 * current selections, and the busy and error flags. Selections are kept only as ids, and the
 * getters below resolve them against the current collections on every read.
 */
package com.belnolor.comicmaker.ui.editor.state

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import com.belnolor.comicmaker.models.CalloutModel
import com.belnolor.comicmaker.models.DrawParams
import com.belnolor.comicmaker.models.ImageDrawParam
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.models.TextModel
import com.belnolor.comicmaker.ui.screens.canvases.SFX

data class EditorState(
    val layout: MangaLayout? = null,
    val aspectRatio: Float = 9f / 16f,
    val pageColor: Color = Color.White,
    val images: Map<Int, Bitmap> = emptyMap(),
    val imagesPop: Map<Int, Bitmap> = emptyMap(),
    val imageTransforms: Map<Int, Triple<Float, Float, Float>> = emptyMap(),
    val imageDrawParams: Map<Int, ImageDrawParam> = emptyMap(),
    val sfxData: Map<Int, SFX> = emptyMap(),
    val callouts: Map<Int, List<CalloutModel>> = emptyMap(),
    val texts: List<TextModel> = emptyList(),
    val selectedPanel: Int? = null,
    val selectedCalloutId: String? = null,
    val selectedTextId: String? = null,
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val isExporting: Boolean = false,
    val hasUnsavedChanges: Boolean = false,
    val error: String? = null,
    val canvasSize: IntSize = IntSize.Zero,
    val bookProjectData: MangaBookProjectData? = null,
    /** Index of the page currently open in the Canvas editor (0-based). */
    val currentPageIndex: Int = 0,
) {
    /**
     * Searches every panel's callout list, so the first match in map iteration order wins if ids
     * repeat; a null or unknown id yields null.
     */
    val selectedCallout: CalloutModel?
        get() = callouts.values.flatten().find { it.id == selectedCalloutId }

    /**
     * Returns the first text with a matching id, or null when nothing is selected or the id is no
     * longer in the list.
     */
    val selectedText: TextModel?
        get() = texts.find { it.id == selectedTextId }

    /**
     * Goes through selectedCallout, so each read repeats the full flattened search.
     */
    val selectedCalloutDrawParams: DrawParams?
        get() = selectedCallout?.drawParams
}
