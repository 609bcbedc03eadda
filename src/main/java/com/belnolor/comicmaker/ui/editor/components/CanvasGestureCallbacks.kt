package com.belnolor.comicmaker.ui.editor.components

import androidx.compose.ui.unit.IntSize
import com.belnolor.comicmaker.models.TextModel

/**
 * Groups all canvas interaction callbacks into a single object.
 */
data class CanvasGestureCallbacks(
    val onTextTransform: (TextModel, Float, Float, Float, Float) -> Unit = { _, _, _, _, _ -> },
    val onPanelTransform: (Int, Float, Float, Float, Float) -> Unit = { _, _, _, _, _ -> },
    val onCalloutTransform: (String, Float, Float, Float, Float) -> Unit = { _, _, _, _, _ -> },
    val onTextTap: (TextModel) -> Unit = {},
    val onCalloutTap: (String) -> Unit = {},
    val onPanelTap: (Int?) -> Unit = {},
    val onDoubleTapPanel: (Int) -> Unit = {},
    val onCanvasSizeChanged: (IntSize) -> Unit = {}
)
