package com.belnolor.comicmaker.ui.editor.components

import com.belnolor.comicmaker.models.ArtEffect
import com.belnolor.comicmaker.models.DrawParams
import com.belnolor.comicmaker.models.TextModel
import com.belnolor.comicmaker.ui.screens.canvases.SFX

/**
 * Bundle of toolbar/sheet callbacks (text, callout, sfx, panel, image, page-level),
 * passed as one argument. Every callback has a default, so callers only set the ones they need.
 */
data class ToolbarCallbacks(
    val onTextDelete: (TextModel) -> Unit = {},
    val onTextDone: () -> Unit = {},
    val onTextChange: (TextModel) -> Unit = {},
    val onCalloutDrawParamsChange: (pathId: String, newParams: DrawParams) -> Unit = { _, _ -> },
    val onCalloutDone: () -> Unit = {},
    val onCalloutDelete: (pathId: String) -> Unit = {},
    val onPanelDone: () -> Unit = {},
    val onAddSFX: (SFX) -> Unit = {},
    val onUpdateSFX: (index: Int, SFX) -> Unit = { _, _ -> },
    val onDeleteSFX: (Int) -> Unit = {},
    val onAddCallout: (svg: String?, asset: String?) -> Unit = { _, _ -> },
    val onAddText: () -> Unit = {},
    val onReplaceImage: () -> Unit = {},
    val onRemoveImage: () -> Unit = {},
    // edited image actions (null = not wired)
    val onRemoveBackground: (() -> Unit)? = null,
    val onPopImage: (() -> Unit)? = null,
    val onImageRotate: (degrees: Float) -> Unit = {},
    val onImageFlipVertical: () -> Unit = {},
    val onImageFlipHorizontal: () -> Unit = {},
    val onApplyEffect: (ArtEffect) -> Unit = {},
    val onEffectOpen: () -> Unit = {},
    val onCartoonize: () -> Unit = {},
    val onPageColor: () -> Unit = {},
    val onElementsList: () -> Unit = {},
    val onPopupDepth: ((depth: Float, softness: Float, threshold: Float, outline: Boolean) -> Unit)? = null
)
