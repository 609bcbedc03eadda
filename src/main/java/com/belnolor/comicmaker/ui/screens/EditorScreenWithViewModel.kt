/*
 * Renders the comic page editor: it reads EditorState from the view model, draws the canvas and
 * toolbar, and turns gestures, toolbar taps, dialogs and sheets into EditorAction dispatches.
 * Images chosen in the system content picker are decoded on a background dispatcher and then set
 * on the selected panel on the main thread. A screen-local map caches art-processed bitmaps per
 * panel. A background effect fills it, and artisticBitmapOf reads it back, keyed by the source
 * bitmap's identity plus the effect and style. Background removal and cartoonize run on
 * coroutines, raise a shared processing flag, and report back on Main. The current selection
 * decides which toolbar mode is shown.
 */
package com.belnolor.comicmaker.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import com.google.firebase.analytics.FirebaseAnalytics
import com.belnolor.comicmaker.models.ArtEffect
import com.belnolor.comicmaker.models.CalloutModel
import com.belnolor.comicmaker.models.ImageDrawParam
import com.belnolor.comicmaker.models.NoneEffect
import com.belnolor.comicmaker.models.TextModel
import com.belnolor.comicmaker.ui.compose.AddTextDialog
import com.belnolor.comicmaker.ui.compose.ElementsBottomSheet
import com.belnolor.comicmaker.ui.compose.PageConfigurationSheet
import com.belnolor.comicmaker.ui.compose.canShowAd
import com.belnolor.comicmaker.ui.compose.rememberTypefaceFromAsset
import com.belnolor.comicmaker.ui.editor.EditorViewModel
import com.belnolor.comicmaker.ui.editor.components.ArtStyleDialog
import com.belnolor.comicmaker.ui.editor.components.CanvasGestureCallbacks
import com.belnolor.comicmaker.ui.editor.components.EditorCanvas
import com.belnolor.comicmaker.ui.editor.components.EditorToolbar
import com.belnolor.comicmaker.ui.editor.components.ProcessingDialog
import com.belnolor.comicmaker.ui.editor.components.RemoveBackgroundResultDialog
import com.belnolor.comicmaker.ui.editor.components.ToolbarCallbacks
import com.belnolor.comicmaker.ui.editor.components.determineToolbarMode
import com.belnolor.comicmaker.ui.editor.state.EditorAction
import com.belnolor.comicmaker.ui.editor.state.EditorState
import com.belnolor.comicmaker.ui.screens.canvases.SFX
import com.belnolor.comicmaker.ui.walkthrough.EditorWalkthroughOverlay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel-based Editor Screen
 */
@OptIn(ExperimentalMaterial3Api::class)
@SuppressLint("UseKtx")
@Composable
fun EditorScreenWithViewModel(
    viewModel: EditorViewModel,
) {
    val context = LocalContext.current
    val showAds = remember { context.canShowAd() }
    // Private "user_activity" preferences. They are read once below, for the "wk_editor" flag that
    // decides whether panel 0 is preselected on first entry.
    val sharedPreferences = remember { context.getSharedPreferences("user_activity", Context.MODE_PRIVATE) }
    // This is called again on each recomposition rather than remembered. The toolbar lambdas
    // capture whichever instance was current when they were last rebuilt.
    val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    // Jobs launched on this scope (image loading, background removal, cartoonize) belong to this
    // composable and are cancelled when it leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    val typeface = rememberTypefaceFromAsset()

    // The early return on a null layout just below means nothing after it is composed until a
    // layout exists. That includes the remembered flags, the image launcher and the cache map.
    val state = viewModel.state

    // Extract layout from state
    val layout = state.layout ?: return

    // Local UI state
    var showOptionsMenu by remember { mutableStateOf(false) }
    var showPageConfigSheet by remember { mutableStateOf(false) }
    var showAddTextDialog by remember { mutableStateOf(false) }
    // This flag is also raised by cartoonize. Together with state.isLoading it drives
    // ProcessingDialog.
    var isRemovingBackground by remember { mutableStateOf(false) }
    // Holds the panel index and the background-free bitmap that wait for the user's choice. While
    // it is non-null, RemoveBackgroundResultDialog is shown, and nothing is written to the panel
    // until Apply.
    var removeBackgroundResult by remember { mutableStateOf<Pair<Int, Bitmap>?>(null) }
    // Set by onCanvasSizeChanged. While it is still IntSize.Zero, updateTextTransform ignores text
    // gestures.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    var showArtStyleDialog by remember { mutableStateOf(false) }
    var showElementsSheet by remember { mutableStateOf(false) }


    // Get selection state from ViewModel
    val selectedPanelIndex = state.selectedPanel
    // These values are captured for this composition only. The gesture lambdas, remembered on
    // viewModel alone, read viewModel.state at call time instead so that they never act on a stale
    // selection.
    val selectedCalloutId = state.selectedCalloutId
    val selectedText = state.selectedText

    // Artistically processed bitmaps per panel, stored with the draw params and the image they were
    // rendered from
    val artisticImages = remember { mutableStateMapOf<Int, Triple<ImageDrawParam, Bitmap, Bitmap>>() }

    // A null uri (picker dismissed) or no selected panel drops the result silently, so the image
    // always goes to the panel selected when the result arrives.
    val pickImageLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri != null && selectedPanelIndex != null) {
                // File I/O and decoding run on Default. loadPickedImage switches back to Main
                // itself before dispatching SetImage.
                coroutineScope.launch(Dispatchers.Default) {
                    loadPickedImage(
                        context,
                        uri,
                        viewModel,
                        selectedPanelIndex
                    )
                }
            }
        }
    // Runs once, on first composition. When no panel has an image yet and the "wk_editor" flag is
    // true, panel 0 is selected, so the first toolbar shows panel actions.
    LaunchedEffect(Unit) {
        if (state.images.isEmpty() && sharedPreferences.getBoolean("wk_editor", false))
            viewModel.onAction(EditorAction.SelectPanel(0))
    }
    // Recomputed on every composition. Each panel shows its cached processed bitmap only while
    // that bitmap still matches the panel's image and settings, and otherwise the original image.
    val displayedImages =
        state.images.mapValues { (panelIndex, originalBitmap) ->
            artisticBitmapOf(state, artisticImages, panelIndex) ?: originalBitmap
        }

    // Artistic processing — runs in background when artStyle/artisticEffect changes
    LaunchedEffect(state.images, state.imageDrawParams) {
        // The effect restarts whenever the image map or the draw-param map changes. Panels with no
        // params, or with neither a real effect nor a real style, are skipped. For example,
        // artStyle "-" together with a NoneEffect leaves a panel on its raw bitmap.
        state.images.forEach { (panelIndex, bitmap) ->
            val params = state.imageDrawParams[panelIndex] ?: return@forEach
            val effect = params.artisticEffect?.artEffect
            val artStyle = params.artStyle
            // A null effect and a NoneEffect are treated alike: both mean no effect.
            val isNonNoneEffect = effect != null && effect !is NoneEffect
            // Both null and "-" mean no art style.
            val hasArtStyle = artStyle != null && artStyle != "-"
            if (!isNonNoneEffect && !hasArtStyle) return@forEach

            // The source bitmap is compared with ===. A SetImage that supplies a new bitmap object
            // misses the cache even if its pixels are equal, and the panel is reprocessed.
            val cached = artisticImages[panelIndex]
            // Only the image, artisticEffect and artStyle form the cache key. Rotation, flips and
            // other draw param changes reuse the cached bitmap.
            if (cached != null && cached.first.artisticEffect == params.artisticEffect &&
                cached.first.artStyle == params.artStyle && cached.second === bitmap
            ) return@forEach

            // Each panel is processed in its own child job of the effect, so panels run in
            // parallel and a restart of the effect cancels jobs still pending.
            launch(Dispatchers.Default) {
                // When both are set, the art style wins over the effect. If artTransfer is null,
                // the unprocessed bitmap is stored as the output, so the cache entry still matches
                // and no retry happens until the key changes.
                val output = if (hasArtStyle) {
                    viewModel.artTransfer?.transfer(
                        bitmap,
                        artStyle!!
                    ) ?: bitmap
                } else {
                    // Reaching this branch means hasArtStyle is false, which here implies
                    // isNonNoneEffect is true, so the effect is non-null.
                    effect!!.processBitmap(bitmap)
                }
                // The params and the image are stored with the output so readers can tell whether
                // the bitmap still matches the panel's current image and settings.
                artisticImages[panelIndex] = Triple(params, bitmap, output)
            }
        }
    }
    // Gesture callbacks
    val gestureCallbacks = remember(viewModel) {
        // The callbacks are remembered on viewModel only, so each lambda reads viewModel.state
        // afresh. canvasSize is a state-backed var, read at call time. A panel drag multiplies the
        // scale and clamps it to 0.5..5, so 4 × 1.5 = 6 becomes 5. The offsets are not clamped.
        // Rotation lives in the draw params and wraps with %, keeping its sign: -10 + -355 = -365
        // gives -5. The two separate actions update the transform and the params. Taps toggle:
        // tapping the item that is already selected clears the selection.
        CanvasGestureCallbacks(
            onTextTransform = { text, dx, dy, scaleBy, rotate ->
                updateTextTransform(viewModel, canvasSize, text, dx, dy, scaleBy, rotate)
            },
            onPanelTransform = { panelIndex, dx, dy, scaleBy, rotate ->
                val currentState = viewModel.state
                val currentTransform =
                    currentState.imageTransforms[panelIndex] ?: Triple(1f, 0f, 0f)
                val currentParams =
                    currentState.imageDrawParams[panelIndex] ?: ImageDrawParam()
                val newScale = (currentTransform.first * scaleBy).coerceIn(0.5f, 5f)
                val newRotation = (currentParams.rotation + rotate) % 360f
                viewModel.onAction(
                    EditorAction.UpdateTransform(
                        panelIndex,
                        newScale,
                        currentTransform.second + dx,
                        currentTransform.third + dy
                    )
                )
                viewModel.onAction(
                    EditorAction.UpdateImageDrawParam(
                        panelIndex,
                        currentParams.copy(rotation = newRotation)
                    )
                )
            },
            onCalloutTransform = { id, dx, dy, scaleBy, rotate ->
                viewModel.onAction(
                    EditorAction.UpdateCallout(id) { callout ->
                        val currentParams = callout.drawParams
                        // Callout centers are normalized and clamped to 0..1, so centerX 0.95 + dx
                        // 0.1 stops at 1. The size is clamped to 0.1..2 and rotation wraps at 360.
                        callout.copy(
                            drawParams = currentParams.copy(
                                size = (currentParams.size * scaleBy).coerceIn(
                                    0.1f,
                                    2f
                                ),
                                centerX = (currentParams.centerX + dx).coerceIn(
                                    0f,
                                    1f
                                ),
                                centerY = (currentParams.centerY + dy).coerceIn(
                                    0f,
                                    1f
                                ),
                                rotation = (currentParams.rotation + rotate) % 360f
                            )
                        )
                    }
                )
            },
            onTextTap = { text ->
                val newSelection = if (viewModel.state.selectedTextId == text?.id) null else text?.id
                viewModel.onAction(EditorAction.SelectText(newSelection))
            },
            onCalloutTap = { calloutId ->
                val newSelection =
                    if (viewModel.state.selectedCalloutId == calloutId) null else calloutId
                viewModel.onAction(EditorAction.SelectCallout(newSelection))
            },
            onPanelTap = { panelIndex ->
                val newSelection =
                    if (viewModel.state.selectedPanel == panelIndex) null else panelIndex
                viewModel.onAction(EditorAction.SelectPanel(newSelection))
            },
            onDoubleTapPanel = { panelIndex ->
                viewModel.onAction(EditorAction.SelectPanel(panelIndex))
                pickImageLauncher.launch("image/*")
            },
            onCanvasSizeChanged = { size ->
                canvasSize = size
                viewModel.onAction(EditorAction.UpdateCanvasSize(size))
            }
        )
    }

    // Build ToolbarCallbacks
    val toolbarCallbacks = remember(viewModel, selectedPanelIndex, pickImageLauncher, state) {
        // Keyed on state as well, so the callbacks are rebuilt on every state change, and the
        // lambdas that read state or selectedPanelIndex see current values. onRemoveBackground and
        // onPopImage are null unless bgRemover reports ready. onPopupDepth is null unless the
        // selected panel already has an entry in imagesPop. The toolbar receives these nulls as
        // they are.
        ToolbarCallbacks(
            onTextDelete = fun(text: TextModel) {
                viewModel.onAction(
                    EditorAction.DeleteText(
                        text.id
                    )
                )
            },
            onTextDone = { viewModel.onAction(EditorAction.SelectText(null)) },
            onTextChange = fun(text: TextModel) {
                viewModel.onAction(
                    EditorAction.UpdateText(text)
                )
            },
            onCalloutDrawParamsChange = { id, drawParams ->
                viewModel.onAction(
                    EditorAction.UpdateCallout(id) { callout ->
                        callout.copy(drawParams = drawParams)
                    }
                )
            },
            onCalloutDone = { viewModel.onAction(EditorAction.SelectCallout(null)) },
            onCalloutDelete = { id: String ->
                viewModel.onAction(
                    EditorAction.DeleteCallout(
                        id
                    )
                )
            },
            onPanelDone = { viewModel.onAction(EditorAction.SelectPanel(null)) },
            onAddSFX = fun(sfx: SFX) {
                // Does nothing without a selected panel. The analytics event is logged before the
                // SFX is set.
                selectedPanelIndex?.let { panel ->
                    firebaseAnalytics.logEvent("panel_effect", Bundle().apply {
                        putString("effect", "line")
                    })
                    viewModel.onAction(EditorAction.SetSFX(panel, sfx))
                }
            },
            onUpdateSFX = fun(panel: Int, sfx: SFX) { viewModel.onAction(
                EditorAction.SetSFX(panel, sfx)
            ) },
            onDeleteSFX = fun(panel: Int) { viewModel.onAction(
                EditorAction.DeleteSFX(panel)
            ) },
            onAddCallout = fun(svg: String?, asset: String?) {
                // SpeechBubbleBottomSheet gives either the SVG markup or an element asset path.
                selectedPanelIndex?.let { panel ->
                    val newCallout = CalloutModel(
                        calloutSVG = svg,
                        elementAsset = asset,
                        associateWithPanel = panel
                    )
                    // The callout id exists before dispatch, so it can be selected right away.
                    // Selecting it clears the panel selection, which switches the toolbar to
                    // callout mode.
                    viewModel.onAction(EditorAction.AddCallout(panel, newCallout))
                    viewModel.onAction(EditorAction.SelectCallout(newCallout.id))
                }
            },
            onAddText = { showAddTextDialog = true },
            onReplaceImage = { pickImageLauncher.launch("image/*") },
            onRemoveImage = {
                selectedPanelIndex?.let { panel ->
                    viewModel.onAction(EditorAction.RemoveImage(panel))
                    // Clearing the selection after removal moves the toolbar out of panel mode for
                    // the now-empty panel.
                    viewModel.onAction(EditorAction.SelectPanel(null))
                }
            },
            onRemoveBackground = if (viewModel.bgRemover?.isRemoveBackgroundFeatureReady == true) {
                {
                    // Each nested let makes the tap a silent no-op when there is no selected
                    // panel, no remover or no image for that panel.
                    selectedPanelIndex?.let { panel ->
                        viewModel.bgRemover?.let { extractor ->
                            viewModel.state.images[panel]?.let { originalImage ->
                                isRemovingBackground = true
                                // The bitmap is read from viewModel.state at tap time. The removal
                                // runs on Default and its result goes to removeBackgroundResult,
                                // not to the panel.
                                coroutineScope.launch(Dispatchers.Default) {
                                    val noBg =
                                        extractor.removeBackground(originalImage, 0.45f)
                                    // Both state writes happen on Main: the flag clears the
                                    // processing dialog, and the pair opens the confirmation
                                    // dialog.
                                    withContext(Dispatchers.Main) {
                                        isRemovingBackground =
                                            false; removeBackgroundResult = Pair(
                                        panel,
                                        noBg
                                    )
                                    }
                                }
                            }
                        }
                    }
                }
            } else null,
            onPopImage = if (viewModel.bgRemover?.isRemoveBackgroundFeatureReady == true) {
                { runPopImage(selectedPanelIndex, viewModel) }
            } else null,
            onImageRotate = { rot ->
                selectedPanelIndex?.let { panel ->
                    val currentParams = state.imageDrawParams[panel] ?: ImageDrawParam()
                    // Sets an absolute angle from the toolbar, unlike the panel gesture, which
                    // adds to the current rotation.
                    viewModel.onAction(
                        EditorAction.UpdateImageDrawParam(
                            panel,
                            currentParams.copy(rotation = rot)
                        )
                    )
                }
            },
            onImageFlipVertical = {
                selectedPanelIndex?.let { panel ->
                    val currentParams = state.imageDrawParams[panel] ?: ImageDrawParam()
                    // Flips toggle the stored flag. They are not part of the cache key, so the
                    // cached processed bitmap is reused.
                    viewModel.onAction(
                        EditorAction.UpdateImageDrawParam(
                            panel,
                            currentParams.copy(flipVertical = !currentParams.flipVertical)
                        )
                    )
                }
            },
            onImageFlipHorizontal = {
                selectedPanelIndex?.let { panel ->
                    val currentParams = state.imageDrawParams[panel] ?: ImageDrawParam()
                    // Same as the vertical flip, on the horizontal axis.
                    viewModel.onAction(
                        EditorAction.UpdateImageDrawParam(
                            panel,
                            currentParams.copy(flipHorizontal = !currentParams.flipHorizontal)
                        )
                    )
                }
            },
            onApplyEffect = { effect: ArtEffect ->
                selectedPanelIndex?.let { panel ->
                    firebaseAnalytics.logEvent("image_effect", Bundle().apply {
                        // The effect's name() is logged before the params are updated.
                        putString("effect", effect.name())
                    })
                    // update the artisticEffect of their image draw param
                    val currentParams = state.imageDrawParams[panel] ?: ImageDrawParam()
                    // A new artisticEffect changes imageDrawParams. That restarts the processing
                    // effect and makes the old cache entry miss, so the panel shows its raw image
                    // until the new output arrives.
                    viewModel.onAction(
                        EditorAction.UpdateImageDrawParam(
                            panel,
                            currentParams.copy(artisticEffect = effect.toArtisticEffect())
                        )
                    )
                }
            },
            onEffectOpen = { showArtStyleDialog = true },
            onCartoonize = {
                selectedPanelIndex?.let { panel ->
                    viewModel.cartoonizer?.let { gan ->
                        viewModel.state.images[panel]?.let { img ->
                            isRemovingBackground = true
                            // This reuses the background-removal flag to show the processing
                            // dialog. The cartoonized bitmap replaces the panel image with no
                            // confirmation step. Until its model has loaded, cartoonize throws
                            // and the panel keeps its image.
                            coroutineScope.launch(Dispatchers.Default) {
                                val cartoon = runCatching { gan.cartoonize(img) }.getOrNull()
                                // The flag is cleared on Main whether or not cartoonize succeeded.
                                withContext(Dispatchers.Main) {
                                    isRemovingBackground = false
                                    // SetImage puts in a new bitmap object, so any cached
                                    // processed bitmap for this panel stops matching and is
                                    // recomputed from the cartoon.
                                    cartoon?.let { viewModel.onAction(EditorAction.SetImage(panel, it)) }
                                }
                            }
                        }
                    }
                }
            },
            onPageColor = { showPageConfigSheet = true },
            onElementsList = { showElementsSheet = true },
            onPopupDepth = if (state.imagesPop[selectedPanelIndex] != null) { depth, softness, cleanup, outline -> runPopImage(selectedPanelIndex, viewModel, depth, softness, cleanup, outline) } else null
        )
    }

    // Falls back to NoneEffect when no panel is selected or it has no draw params.
    val artEffect = selectedPanelIndex?.let { state.imageDrawParams[it] }?.artisticEffect?.artEffect ?: NoneEffect()
    // The toolbar mode is derived on every composition from the current selection and content,
    // plus whether background removal is ready.
    val toolbarMode = determineToolbarMode(
        selectedPanelIndex, selectedText, selectedCalloutId, state.callouts,
        state.images, state.imagesPop, state.sfxData, artEffect,
        viewModel.bgRemover?.isRemoveBackgroundFeatureReady == true
    )

    // ── Laid-out UI ──────────────────────────────────────────────────────────
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The canvas receives displayedImages, with processed bitmaps where the cache matches,
        // while transforms and draw params come straight from state. Callouts are stored as
        // per-panel lists and are flattened into one list here.
        EditorCanvas(
            layout = layout,
            images = displayedImages,
            imagesPop = state.imagesPop,
            texts = state.texts,
            font = typeface,
            sfxData = state.sfxData,
            imageTransforms = state.imageTransforms,
            imageDrawParams = state.imageDrawParams,
            callouts = state.callouts.values.flatten(),
            pageColor = state.pageColor,
            aspectRatio = state.aspectRatio,
            selectedPanel = selectedPanelIndex,
            selectedCallout = selectedCalloutId,
            selectedText = selectedText,
            canvasSize = canvasSize,
            gestureCallbacks = gestureCallbacks,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        )

        EditorToolbar(
            mode = toolbarMode,
            callbacks = toolbarCallbacks
        )
    }

    // Processing overlay
    if (isRemovingBackground || state.isLoading)
        // Shown during background removal, during cartoonize, and while the view model reports
        // loading.
        ProcessingDialog()

    // Apply writes the bitmap handed back by the dialog into the panel and closes the dialog.
    // Discard only closes it, and the panel keeps its image.
    removeBackgroundResult?.let { (panel, result) ->
        RemoveBackgroundResultDialog(
            result = result,
            onApply = { viewModel.onAction(EditorAction.SetImage(panel, it)); removeBackgroundResult = null },
            onDiscard = { removeBackgroundResult = null }
        )
    }
    // Art style dialog
    if (showArtStyleDialog && selectedPanelIndex != null && state.images[selectedPanelIndex] != null) {
        // Shown only while a panel with an image is selected. The non-null assertion below relies
        // on that check.
        ArtStyleDialog(
            artTransfer = viewModel.artTransfer,
            image = state.images[selectedPanelIndex]!!,
            onApply = { style, bmp ->
                showArtStyleDialog = false
                style?.let {
                    // A null style only closes the dialog and leaves the params untouched.
                    selectedPanelIndex.let { panel ->
                        val currentParams = state.imageDrawParams[panel] ?: ImageDrawParam()
                        val newParams = currentParams.copy(artStyle = style)
                        bmp?.let {
                            // The dialog's preview bitmap seeds the cache under the new params and
                            // the current image object. When the processing effect then restarts,
                            // the key matches and the style transfer is not run a second time.
                            artisticImages[panel] = Triple(newParams, state.images[panel]!!, bmp)
                        }
                        // The dispatch comes after the cache write, so the restarted effect
                        // already sees the seeded entry.
                        viewModel.onAction(
                            EditorAction.UpdateImageDrawParam(panel, newParams)
                        )
                    }
                }
            }
        )
    }

    // Dialogs
    if (showAddTextDialog)
        // The dialog opens prefilled with the selected text. A newly added text is selected right
        // away, and its id is known before dispatch.
        AddTextDialog(
            initialText = selectedText,
            onDismiss = { showAddTextDialog = false },
            onTextAdded = { newText ->
                viewModel.onAction(EditorAction.AddText(newText))
                viewModel.onAction(EditorAction.SelectText(newText.id))
                showAddTextDialog = false
            }
        )

    // Page configuration sheet
    if (showPageConfigSheet) {
        ModalBottomSheet(onDismissRequest = { showPageConfigSheet = false }) {
            // Apply to all only closes the sheet. Color and ratio changes are dispatched as soon
            // as they are picked.
            PageConfigurationSheet(
                currentColor = state.pageColor,
                currentRatio = state.aspectRatio,
                onPageColorSelected = PageColorChanged(viewModel),
                onAspectRatioSelected = { viewModel.onAction(EditorAction.UpdateAspectRatio(it)) },
                onApplyToAllVariations = { showPageConfigSheet = false }
            )
        }
    }

    // Elements sheet
    if (showElementsSheet)
        ModalBottomSheet(onDismissRequest = { showElementsSheet = false }) {
            // Panels are listed by index. Selecting an element dispatches the same selection
            // actions as a canvas tap.
            ElementsBottomSheet(
                panels = layout.panels.indices.toList(),
                images = displayedImages,
                texts = state.texts,
                callouts = state.callouts.values.flatten(),
                onSelectPanel = { viewModel.onAction(EditorAction.SelectPanel(it)) },
                onSelectText = { viewModel.onAction(EditorAction.SelectText(it)) },
                onSelectCallout = { viewModel.onAction(EditorAction.SelectCallout(it)) },
                onDismiss = { showElementsSheet = false }
            )
        }

    // The overlay's image step opens the same picker, so its result goes to whichever panel is
    // selected at that moment.
    EditorWalkthroughOverlay(
        selectedPanel = selectedPanelIndex,
        images = state.images,
        onFinish = { },
        onStepImage = { pickImageLauncher.launch("image/*") }
    )
}

// ── Module-level helpers ──────────────────────────────────────────────────────

private fun artisticBitmapOf(
    state: EditorState,
    cache: Map<Int, Triple<ImageDrawParam, Bitmap, Bitmap>>,
    panelIndex: Int
): Bitmap? {
    // Returns null only when the panel has no image. Otherwise it returns the raw image unless the
    // cache holds a processed bitmap made from this very image object with the same effect and
    // style.
    val raw = state.images[panelIndex] ?: return null
    // No params means no effect, so the raw image is shown.
    val params = state.imageDrawParams[panelIndex] ?: return raw
    val effect = params.artisticEffect?.artEffect
    val artStyle = params.artStyle
    val isNonNoneEffect = effect != null && effect !is NoneEffect
    val hasArtStyle = artStyle != null && artStyle != "-"
    // Uses the same none rules as the processing effect: a null or NoneEffect effect, and a null
    // or "-" style.
    if (!isNonNoneEffect && !hasArtStyle) return raw
    // A missing entry means processing has not finished or never ran, so the raw image is shown
    // meanwhile.
    val cached = cache[panelIndex] ?: return raw
    val (cachedKey, source, processed) = cached
    // An entry built for an older image or other settings is ignored rather than shown stale.
    // Rotation and flips do not affect the match.
    return processed.takeIf {
        cachedKey.artisticEffect == params.artisticEffect && (cachedKey.artStyle == params.artStyle) &&
            source === raw
    } ?: raw
}

// Decodes the picked image and places it into the given panel
private suspend fun loadPickedImage(
    context: Context,
    uri: Uri,
    viewModel: EditorViewModel,
    panelIndex: Int
) {
    // runCatching covers opening and decoding. A failed open, a null stream or an undecodable file
    // all end in null, and nothing is set.
    val bitmap = runCatching {
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }.getOrNull() ?: return
    // The action is dispatched on Main, since this runs on a background dispatcher.
    withContext(Dispatchers.Main) {
        viewModel.onAction(EditorAction.SetImage(panelIndex, bitmap))
    }
}

private fun updateTextTransform(
    viewModel: EditorViewModel,
    canvasSize: IntSize,
    textModel: TextModel,
    dx: Float, dy: Float, scaleBy: Float, rotate: Float
) {
    // Without a measured canvas the gesture is dropped and the text does not change.
    if (canvasSize == IntSize.Zero) return
    // Text bounds are normalized 0..1. Example: X from 0.2 to 0.4 gives cx 0.3 and half-width 0.1.
    // With dx 0.05 and scaleBy 1.5, newCx is 0.35 and the half-width is 0.15, so the new X bounds
    // are 0.2..0.5.
    val cx = (textModel.topLeftX + textModel.bottomRightX) / 2f
    val cy = (textModel.topLeftY + textModel.bottomRightY) / 2f
    val newCx = (cx + dx).coerceIn(0f, 1f)
    val newCy = (cy + dy).coerceIn(0f, 1f)
    // Each event's scaleBy is clamped to 0.5..5 for the box, while the font scale below is
    // cumulative and clamped to 0.3..5.
    val hw = (textModel.bottomRightX - textModel.topLeftX) / 2f * scaleBy.coerceIn(0.5f, 5f)
    val hh = (textModel.bottomRightY - textModel.topLeftY) / 2f * scaleBy.coerceIn(0.5f, 5f)
    val newRotation = (textModel.rotation + rotate) % 360f
    val newFontScale = (textModel.scale * scaleBy).coerceIn(0.3f, 5f)

    // Half-sizes have a floor of 0.01 before the edges are clamped. Near the border the clamp can
    // shrink the box without moving the other edge.
    viewModel.onAction(
        EditorAction.UpdateText(
            textModel.copy(
                topLeftX = (newCx - hw.coerceAtLeast(0.01f)).coerceIn(0f, 1f),
                topLeftY = (newCy - hh.coerceAtLeast(0.01f)).coerceIn(0f, 1f),
                bottomRightX = (newCx + hw.coerceAtLeast(0.01f)).coerceIn(0f, 1f),
                bottomRightY = (newCy + hh.coerceAtLeast(0.01f)).coerceIn(0f, 1f),
                rotation = newRotation,
                scale = newFontScale
            )
        )
    )
}

/**
 * The defaults are used by the toolbar's onPopImage, while onPopupDepth passes the slider values
 * through. With no selected panel it does nothing.
 */
private fun runPopImage(
    selectedPanelIndex: Int?, viewModel: EditorViewModel,
    depth: Float = 0.45f,
    softness: Float = 0.15f,
    cleanup: Float = 0f,
    outline: Boolean = false
) {
    selectedPanelIndex?.let {
        viewModel.onAction(EditorAction.PopImage(it, depth, softness, cleanup, outline))
    }
}
