/*
 * Shows a fixed-height editing toolbar whose content depends on what is selected.
 * determineToolbarMode turns the current selection and panel maps into a ToolbarMode, and
 * EditorToolbar matches on that mode. It then wires each user action straight through to the
 * matching ToolbarCallbacks entry. Nothing is stored here, so the toolbar changes as soon as the
 * caller passes a new mode. Readiness and image flags only decide whether some optional actions
 * are passed as a lambda or as null.
 */
package com.belnolor.comicmaker.ui.editor.components

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnolor.comicmaker.models.ArtEffect
import com.belnolor.comicmaker.models.CalloutModel
import com.belnolor.comicmaker.models.DrawParams
import com.belnolor.comicmaker.models.NoneEffect
import com.belnolor.comicmaker.models.TextModel
import com.belnolor.comicmaker.ui.compose.CalloutEditBar
import com.belnolor.comicmaker.ui.compose.TextEditPanel
import com.belnolor.comicmaker.ui.screens.canvases.SFX
import com.belnolor.comicmaker.ui.screens.canvases.ProjectSFXMenu

/**
 * EditorToolbar
 *
 * Renders the appropriate toolbar content by delegating to the
 * existing composables in ui/compose/ and ui/screens/canvases/:
 * - TextEditPanel  (text item selected)
 * - CalloutEditBar (callout selected)
 * - ProjectSFXMenu (panel selected, or no selection)
 *
 * All actions are supplied by the caller through ToolbarCallbacks.
 */
@Composable
fun EditorToolbar(
    mode: ToolbarMode,
    callbacks: ToolbarCallbacks,
    modifier: Modifier = Modifier
) {
    // The height is fixed, so every mode gets the same 100dp area no matter how tall its content
    // is.
    val toolbarHeight = 100.dp

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(toolbarHeight),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The weighted spacer takes whatever height the chosen content leaves inside the 100dp
            // box. This pushes the toolbar content to the bottom edge even though the Box and
            // Column align to the top.
            Spacer(modifier = Modifier.weight(1f))
            when (mode) {

                is ToolbarMode.TextEdit -> {
                    // Delete captures the text model held in the mode, so it removes the item that
                    // was selected when this mode was built. Done and change are passed through
                    // unchanged.
                    TextEditPanel(
                        mode.textModel,
                        onDelete = { callbacks.onTextDelete(mode.textModel) },
                        onDone = callbacks.onTextDone,
                        onTextModelChange = callbacks.onTextChange
                    )
                }

                is ToolbarMode.CalloutEdit -> {
                    // The callout id is kept apart from the looked-up model, so delete and
                    // draw-param changes still target the id when no model was found. In that case
                    // svgString is null.
                    CalloutEditBar(
                        selectedCallout = mode.calloutId,
                        svgString = mode.callout?.calloutSVG,
                        drawParams = mode.drawParams,
                        onDrawParamsChange = {
                            callbacks.onCalloutDrawParamsChange(
                                mode.calloutId,
                                it
                            )
                        },
                        onDelete = { callbacks.onCalloutDelete(mode.calloutId) },
                        onDone = callbacks.onCalloutDone,
                    )
                }

                is ToolbarMode.PanelEdit -> {
                    // Both background actions depend on the same readiness flag. Until the remover
                    // is ready, the menu receives null for each instead of the callback.
                    val onRemoveBg =
                        if (mode.isBgRemoverReady) callbacks.onRemoveBackground else null
                    val onPopImage = if (mode.isBgRemoverReady) callbacks.onPopImage else null
                    // In this branch, SFX deletion always uses the selected panel's index, not any
                    // value the menu might supply. The rotation is passed as 0f here, whatever the
                    // panel's image state.
                    ProjectSFXMenu(
                        selectedPanel = mode.panelIndex,
                        hasImage = mode.hasImage,
                        onImageRotate = callbacks.onImageRotate,
                        onImageFlipHorizontal = callbacks.onImageFlipHorizontal,
                        onImageFlipVertical = callbacks.onImageFlipVertical,
                        currentEffect = mode.currentEffect,
                        onApplyEffect = callbacks.onApplyEffect,
                        onEffectOpen = callbacks.onEffectOpen,
                        sfxData = mode.sfxData,
                        onUpdateSFX = callbacks.onUpdateSFX,
                        onDeleted = { callbacks.onDeleteSFX(mode.panelIndex) },
                        onReplaceImage = callbacks.onReplaceImage,
                        onPageColor = callbacks.onPageColor,
                        onAddLineSFX = callbacks.onAddSFX,
                        onAddCallout = callbacks.onAddCallout,
                        // Depth control is only offered when the panel has a popped-out image
                        onPopupDepth = if (mode.hasPopImage) callbacks.onPopupDepth else null,
                        onAddText = callbacks.onAddText,
                        onCartoonize = callbacks.onCartoonize,
                        removeImage = callbacks.onRemoveImage,
                        onElementsList = callbacks.onElementsList,
                        onRemoveBackground = onRemoveBg,
                        onPopImage = onPopImage,
                        imageRotation = 0f,
                        onDone = callbacks.onPanelDone
                    )
                }

                is ToolbarMode.BaseMenu -> {
                    // With no panel selected, the same menu gets a null panel, no image and
                    // NoneEffect. It also gets null for background removal, pop-out and depth, so
                    // only the always-present callbacks are given as lambdas. Deletion here passes
                    // on the index the menu supplies.
                    ProjectSFXMenu(
                        selectedPanel = null,
                        sfxData = mode.sfxData,
                        hasImage = false,
                        currentEffect = NoneEffect(),
                        onAddLineSFX = callbacks.onAddSFX,
                        onAddCallout = callbacks.onAddCallout,
                        onUpdateSFX = callbacks.onUpdateSFX,
                        onDeleted = { i -> callbacks.onDeleteSFX(i) },
                        onAddText = callbacks.onAddText,
                        onPageColor = callbacks.onPageColor,
                        onReplaceImage = callbacks.onReplaceImage,
                        removeImage = callbacks.onRemoveImage,
                        onDone = callbacks.onPanelDone,
                        onRemoveBackground = null,
                        onPopImage = null,
                        imageRotation = 0f,
                        onImageRotate = callbacks.onImageRotate,
                        onImageFlipHorizontal = callbacks.onImageFlipHorizontal,
                        onImageFlipVertical = callbacks.onImageFlipVertical,
                        onApplyEffect = callbacks.onApplyEffect,
                        onEffectOpen = callbacks.onEffectOpen,
                        onCartoonize = callbacks.onCartoonize,
                        onPopupDepth = null,
                        onElementsList = callbacks.onElementsList
                    )
                }
            }
        }
    }
}

/**
 * Determines which ToolbarMode is appropriate given the current editor state.
 */
fun determineToolbarMode(
    selectedPanel: Int?,
    selectedText: TextModel?,
    selectedCalloutId: String?,
    callouts: Map<Int, List<CalloutModel>>,
    images: Map<Int, Bitmap>,
    imagesPop: Map<Int, Bitmap>,
    sfxData: Map<Int, SFX>,
    currentEffect: ArtEffect,
    isBgRemoverReady: Boolean,
): ToolbarMode {
    // The order of checks sets the priority: text, then callout, then panel, then the base menu.
    // For example, if both a text item and panel 2 are selected, the result is TextEdit, and the
    // panel is ignored.
    return when {
        selectedText != null -> ToolbarMode.TextEdit(selectedText)
        // The callout is searched across every panel's list, and the first callout whose id
        // matches is used. If none matches, callout is null and drawParams falls back to a default
        // DrawParams().
        selectedCalloutId != null -> {
            // find the callout model by ID
            val callout = callouts.values.flatten().find { it.id == selectedCalloutId }
            ToolbarMode.CalloutEdit(
                calloutId = selectedCalloutId,
                callout = callout,
                drawParams = callout?.drawParams ?: DrawParams()
            )
        }

        selectedPanel != null -> {
            // Both flags only check whether the panel's index has an entry in the map. For
            // example, if images holds keys 0 and 1 and panel 3 is selected, hasImage is false.
            val hasImage = images[selectedPanel] != null
            val hasPopImage = imagesPop[selectedPanel] != null
            ToolbarMode.PanelEdit(
                panelIndex = selectedPanel,
                hasImage = hasImage,
                currentEffect = currentEffect,
                sfxData = sfxData,
                hasPopImage = hasPopImage,
                isBgRemoverReady = isBgRemoverReady
            )
        }

        else -> {
            // This is the fallback when nothing at all is selected. The full sfxData map is still
            // passed along so the menu can show existing effects.
            ToolbarMode.BaseMenu(
                sfxData = sfxData,
                isBgRemoverReady = isBgRemoverReady
            )
        }
    }
}
