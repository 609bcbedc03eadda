/*
 * Builds the comic editor's bottom menu, along with the sheets, dialog and effects bar it opens.
 * ProjectSFXMenu keeps remembered flags for which sheet, dialog or bar is open. With no panel
 * selected it offers page-level entries. With a panel selected, the entries depend on whether the
 * panel has an image and whether its SFX is a LineSFX. When the effects flag is set and an image
 * exists, the menu row is swapped for ImageEditingMenuBar. The line-effect sheet edits its own
 * copies of a LineSFX's values and sends each change back through valueUpdated, which stores
 * distance as the slider value divided by 100.
 */
package com.belnolor.comicmaker.ui.screens.canvases

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString
import com.belnolor.comicmaker.models.ArtEffect
import com.belnolor.comicmaker.ui.compose.EditorMenuItems
import com.belnolor.comicmaker.ui.compose.ImageEditingMenuBar
import com.belnolor.comicmaker.ui.compose.MenuItemUI

/**
 * Changes nothing itself: every edit to panels, images or effects goes out through the callbacks,
 * and the caller must feed new sfxData, hasImage and currentEffect back in. The remembered flags
 * below are only local UI state and live as long as this composable stays in composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectSFXMenu(
    selectedPanel: Int?,
    hasImage: Boolean,
    currentEffect: ArtEffect,
    sfxData: Map<Int, SFX?>,
    onAddLineSFX: (SFX) -> Unit,
    onAddCallout: (String?, String?) -> Unit,
    onUpdateSFX: (Int, SFX) -> Unit,
    onDeleted: (Int) -> Unit,
    onAddText: () -> Unit,
    onPageColor: () -> Unit,
    onReplaceImage: () -> Unit,
    removeImage: () -> Unit,
    onDone: () -> Unit,
    onRemoveBackground: (() -> Unit)?,
    onPopImage: (() -> Unit)?,
    imageRotation: Float,
    onImageRotate: (Float) -> Unit,
    onImageFlipHorizontal: () -> Unit,
    onImageFlipVertical: () -> Unit,
    onApplyEffect: (ArtEffect) -> Unit,
    onEffectOpen: () -> Unit,
    onCartoonize: () -> Unit,
    onPopupDepth: ((depth: Float, softness: Float, cleanup: Float, outline: Boolean) -> Unit)?,
    onElementsList: () -> Unit
) {
    // Opens the line-effect sheet, but only while the selected panel's sfx is a LineSFX (see the
    // check at the sheet); set true by the adjust entry.
    var showSheet by remember { mutableStateOf(false) }
    // Opens the speech-bubble sheet; set true only by the callout entry in panel mode, and cleared
    // by either dismissing the sheet or picking a bubble.
    var showCallout by remember { mutableStateOf(false) }
    var showText by remember { mutableStateOf(false) }
    // Drives the remove-image AlertDialog, which is placed outside the Box and so only appears
    // while the normal row is showing.
    var showDelete by remember { mutableStateOf(false) }
    // Only takes effect together with hasImage; it is set by the image-config entry and cleared by
    // the bar's done, effect and cartoonize actions or by a panel change.
    var showEffectMenu by remember { mutableStateOf(false) }

    // Null when no panel is selected, when the map has no key for the panel, or when the stored
    // value is null; the same lookup decides the line-effect entry further down.
    val sfx = selectedPanel?.let { sfxData[it] }

    val scrollState = rememberScrollState()
    // Holds the popup depth as (depth, softness, cleanup). The starting values must match the reset
    // in the LaunchedEffect below, or a fresh panel and a reset panel would start from different
    // depths.
    var currentDepth by remember { mutableStateOf(Triple(0.45f, 0.15f, 0f)) }

    // Reset the effect menu and depth when switching to a different page/panel. It stands outside
    // both branches, so closing the effects bar keeps the depth and a switch while it is open
    // closes it.
    LaunchedEffect(selectedPanel) {
        // LaunchedEffect also runs on first composition, where this write is harmless because the
        // flag already starts false.
        showEffectMenu = false
        currentDepth = Triple(0.45f, 0.15f, 0f)
    }

    // Both conditions are needed: if the image is removed while the flag is still true, the normal
    // row shows instead; the flag stays true, so the effects bar comes back if the panel gets an
    // image again before anything clears it.
    if (showEffectMenu && hasImage) {
        // Full effects bar for image editing
        ImageEditingMenuBar(
            initialEffect = currentEffect,
            initialRotation = imageRotation,
            onRotate = onImageRotate,
            onFlipHorizontal = onImageFlipHorizontal,
            onFlipVertical = onImageFlipVertical,
            onDone = { showEffectMenu = false },
            onReset = { },
            onApplyEffect = onApplyEffect,
            onRemoveBackground = onRemoveBackground?.let { remove -> { remove() } },
            runPopImage = onPopImage?.let { pop -> { pop() } },
            onEffectOpen = {
                showEffectMenu = false
                onEffectOpen()
            },
            onReplaceImage = {
                showSheet = false
                showCallout = false
                showText = false
                onReplaceImage()
            },
            onCartoonize = {
                showEffectMenu = false
                onCartoonize()
            },
            onPopupDepth = onPopupDepth?.let { cb ->
                { depth, softness, cleanup, outline ->
                    cb(depth, softness, cleanup, outline)
                    // Keeps the last previewed depth so ImageEditingMenuBar gets it back through
                    // currentDepth on the next recomposition.
                    currentDepth = Triple(depth, softness, cleanup)
                }
            },
            currentDepth = currentDepth,
        )
    }
    else {
        // Fills the available space and aligns content to the bottom end, so the menu row sits at
        // the bottom; both bottom sheets are composed inside this Box.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomEnd
        ) {
            // The menu row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        width = 1.dp,
                        color = Color.Gray.copy(alpha = 0.4f),
                        shape = RoundedCornerShape(8.dp)
                    )
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Gray.copy(alpha = 0.2f)),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The back entry sits outside the scrolling LazyRow, so it stays visible however
                // far the row is scrolled; it only appears in panel mode and calls onDone.
                if (selectedPanel != null) {
                    MenuItemUI(
                        item = EditorMenuItems(
                            title = R.string.back,
                            iconRes = R.drawable.ic_back_arrow,
                            onClick = { onDone() },
                            isSelected = false,
                        )
                    )
                }
                // The menu row itself in a LazyRow (horizontal scroll)
                LazyRow(
                    modifier = Modifier
                        .weight(1f)
                        .scrollable(
                            scrollState,
                            Orientation.Horizontal
                        )
                        .background(Color.White.copy(alpha = 0.05f)),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Page mode, with no panel selected: offers exactly three entries, for text,
                    // page configuration and the elements list.
                    if (selectedPanel == null) {
                        // Closes both sheets before handing off to onAddText; its highlight
                        // follows showText, which no entry here sets to true.
                        item {
                            MenuItemUI(
                                item = EditorMenuItems(
                                    title = R.string.editor_menu_text,
                                    iconRes = R.drawable.text_icon,
                                    onClick = {
                                        showSheet = false
                                        showCallout = false
                                        onAddText()
                                    },
                                    isSelected = showText,
                                    selectedTint = Color.Yellow
                                ),
                            )
                        }
                        // Hands straight off to onPageColor without touching any local flag.
                        item {
                            MenuItemUI(
                                item = EditorMenuItems(
                                    title = R.string.page_config,
                                    iconRes = R.drawable.ic_page_config,
                                    onClick = {
                                        onPageColor()
                                    },
                                    isSelected = false,
                                ),
                            )
                        }
                        // Opens the elements list through the caller; no local sheet is involved.
                        item {
                            MenuItemUI(
                                item = EditorMenuItems(
                                    title = R.string.elements,
                                    iconRes = R.drawable.ic_layers,
                                    onClick = {
                                        onElementsList()
                                    },
                                    isSelected = false,
                                ),
                            )
                        }
                    } else {
                        // The first panel entry depends on hasImage: with no image it asks the
                        // caller for one through onReplaceImage, and with an image it opens the
                        // effects bar instead.
                        item {
                            if (!hasImage) {
                                MenuItemUI(
                                    item = EditorMenuItems(
                                        title = R.string.image,
                                        iconRes = R.drawable.image,
                                        onClick = {
                                            showSheet = false
                                            showCallout = false
                                            showText = false
                                            onReplaceImage()
                                        },
                                        isSelected = false,
                                        selectedTint = Color.Yellow
                                    ),
                                )
                            } else {
                                // Clears every other flag before setting showEffectMenu, so no
                                // sheet or dialog is left open behind the effects bar, which
                                // replaces the whole row.
                                MenuItemUI(
                                    item = EditorMenuItems(
                                        title = R.string.image_config,
                                        iconRes = R.drawable.effect_2,
                                        onClick = {
                                            showSheet = false
                                            showCallout = false
                                            showText = false
                                            showDelete = false
                                            showEffectMenu = true
                                        },
                                        isSelected = false,
                                        selectedTint = Color.Yellow
                                    ),
                                )
                            }
                        }
                        // Same text entry as in page mode, placed second in panel mode.
                        item {
                            MenuItemUI(
                                item = EditorMenuItems(
                                    title = R.string.editor_menu_text,
                                    iconRes = R.drawable.text_icon,
                                    onClick = {
                                        showSheet = false
                                        showCallout = false
                                        onAddText()
                                    },
                                    isSelected = showText,
                                    selectedTint = Color.Yellow
                                ),
                            )
                        }
                        // Reuses the elements title with the callout icon; it only sets
                        // showCallout, which composes the speech-bubble sheet below.
                        item {
                            MenuItemUI(
                                item = EditorMenuItems(
                                    title = R.string.elements,
                                    iconRes = R.drawable.callout,
                                    onClick = {
                                        showSheet = false
                                        showCallout = true
                                        showText = false
                                    },
                                    isSelected = showCallout,
                                    selectedTint = Color.Yellow
                                ),
                            )
                        }
                        // Chooses between adding and adjusting a line effect, based on the panel's
                        // current SFX type.
                        item {
                            // A null entry or any SFX that is not a LineSFX shows the add entry.
                            // It passes a default LineSFX to onAddLineSFX, and once sfxData holds
                            // a LineSFX for this panel the next recomposition shows the adjust
                            // entry instead.
                            if (sfxData[selectedPanel] !is LineSFX) {
                                MenuItemUI(
                                    item = EditorMenuItems(
                                        title = R.string.line_effect,
                                        iconRes = R.drawable.ray_loading,
                                        onClick = {
                                            showSheet = false
                                            showCallout = false
                                            showText = false
                                            onAddLineSFX(LineSFX())
                                        },
                                        isSelected = showSheet,
                                        selectedTint = Color.Yellow
                                    ),
                                )
                            } else {
                                // Always drawn as selected in cyan, to mark that the panel already
                                // has a line effect; tapping it sets showSheet, which opens the
                                // adjusting sheet.
                                MenuItemUI(
                                    item = EditorMenuItems(
                                        title = R.string.adjust_effect,
                                        iconRes = R.drawable.ray,
                                        onClick = {
                                            showSheet = true
                                            showCallout = false
                                            showText = false
                                        },
                                        isSelected = true,
                                        selectedTint = Color.Cyan
                                    ),
                                )
                            }
                        }
                        // The image-effect and remove-image entries are listed only when the panel
                        // has an image.
                        if (hasImage) {
                            // In this branch showEffectMenu is already false whenever the row is
                            // visible with an image, so clearing it only guards the handoff to
                            // onEffectOpen.
                            item {
                                MenuItemUI(
                                    item = EditorMenuItems(
                                        title = R.string.image_effect,
                                        iconRes = R.drawable.cartoonize_art,
                                        onClick = {
                                            showEffectMenu = false
                                            onEffectOpen()
                                        },
                                        isSelected = false,
                                        selectedTint = Color.Yellow
                                    ),
                                )
                            }
                            // Does not remove anything directly: it closes the sheets and sets
                            // showDelete, leaving the AlertDialog below to confirm before
                            // removeImage runs.
                            item {
                                MenuItemUI(
                                    item = EditorMenuItems(
                                        title = R.string.remove_image,
                                        iconRes = R.drawable.delete,
                                        onClick = {
                                            showSheet = false
                                            showCallout = false
                                            showText = false
                                            showDelete = true
                                        },
                                        isSelected = true,
                                        selectedTint = Color.Red
                                    ),
                                )
                            }
                        }
                    }
                }
            }

            // The LineSFX check smart-casts sfx for SFXLineSFXSheet and keeps the sheet out of
            // composition once the effect is deleted or replaced by another type.
            if (showSheet && sfx is LineSFX) {
                ModalBottomSheet(
                    onDismissRequest = { showSheet = false },
                    sheetState = remember {
                        // Remembered once, so the sheet state survives recomposition.
                        // skipPartiallyExpanded with an Expanded start opens it at full height at
                        // once. The tiny position and velocity thresholds let even a very short
                        // drag or slow fling settle the sheet into its next state.
                        SheetState(
                            skipPartiallyExpanded = true,
                            positionalThreshold = { 0.005f },
                            velocityThreshold = { 0.005f },
                            initialValue = SheetValue.Expanded,
                        )
                    },
                    containerColor = Color.Black.copy(alpha = 0.4f),
                    scrimColor = Color.Transparent,
                ) {
                    // selectedPanel is non-null here, because sfx can only be a LineSFX when it
                    // was looked up from a non-null panel; every slider or centre change goes
                    // straight to onUpdateSFX for that panel.
                    SFXLineSFXSheet(
                        sfx = sfx,
                        onValueChange = { newSFX ->
                            onUpdateSFX(selectedPanel!!, newSFX)
                        },
                        onDeleted = {
                            showSheet = false
                            onDeleted(selectedPanel!!)
                        }
                    )
                }
            }

            // Shows independently of the line-effect sheet; dismissing it clears both sheet flags
            // together.
            if (showCallout) {
                ModalBottomSheet(
                    onDismissRequest = {
                        showSheet = false
                        showCallout = false
                    }
                ) {
                    // Closes both sheets first, then passes the chosen svg and asset strings,
                    // either of which may be null, on to onAddCallout.
                    SpeechBubbleBottomSheet { svg, asset ->
                        showSheet = false
                        showCallout = false
                        onAddCallout(svg, asset)
                    }
                }
            }
        }

        // Confirming calls removeImage before hiding the dialog, while dismissing only hides it;
        // the image-removal callback therefore runs only from the confirm button.
        if (showDelete) {
            AlertDialog(
                onDismissRequest = { showDelete = false },
                confirmButton = {
                    Button(
                        onClick = {
                            removeImage()
                            showDelete = false
                        }
                    ) {
                        Text(resString(R.string.delete))
                    }
                },
                title = removeImageTitle,
                text = removeImageText
            )
        }
    }
}

/**
 * Edits one LineSFX. Its state is seeded from sfx once, by remember with no key, so later changes
 * to sfx from outside do not reset the sliders while the sheet stays open. Each control sends a
 * full copy built from all four current values, so one change never drops another.
 */
@Composable
fun SFXLineSFXSheet(sfx: LineSFX, onValueChange: (LineSFX) -> Unit, onDeleted: () -> Unit) {
    // Held in slider units, as the stored distance times 100: for example, stored 0.2 shows as 20
    // on the 1 to 50 slider.
    var distance by remember { mutableStateOf(sfx.distance * 100) }
    var intensity by remember { mutableStateOf(sfx.intensity) }
    var centerXY by remember { mutableStateOf(sfx.center) }
    var thickness by remember { mutableStateOf(sfx.thickness) }
    // Zero until the centre pad is first laid out; the tap handler divides by it and the dot is
    // drawn only once it is non-zero.
    var boxSize by remember { mutableStateOf(IntSize.Zero) }
    Column(Modifier
        .fillMaxWidth()
        .padding(16.dp)) {
        Text(
            resString(R.string.adjust_effect),
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(12.dp))
        // toInt truncates, so a slider value of 12.7 is shown as 12, while the full 12.7 is what
        // gets sent.
        Text(resString(R.string.distance) + ": ${distance.toInt()}")
        // Moving to 25 sends distance 25, which valueUpdated stores as 0.25, together with the
        // current centre, intensity and thickness.
        Slider(
            value = distance,
            onValueChange = {
                distance = it
                onValueChange(sfx.valueUpdated(centerXY, distance, intensity, thickness))
            },
            valueRange = 1f..50f
        )
        // Intensity is kept as an Int, so it prints without decimals.
        Text("${resString(R.string.intensity)}: $intensity")
        // The slider yields floats that toInt truncates, so 37.9 becomes intensity 37; the range
        // is 1 to 100.
        Slider(
            value = intensity.toFloat(),
            onValueChange = {
                intensity = it.toInt()
                onValueChange(sfx.valueUpdated(centerXY, distance, intensity, thickness))
            },
            valueRange = 1f..100f
        )
        Spacer(Modifier.height(16.dp))
        // Thickness stays a Float in state; only the label truncates it, so 3.8 is shown as 3.
        Text("${resString(R.string.thickness)}: ${thickness.toInt()}")
        // Sends the unrounded thickness, in a range of 1 to 10.
        Slider(
            value = thickness,
            onValueChange = {
                thickness = it
                onValueChange(sfx.valueUpdated(centerXY, distance, intensity, thickness))
            },
            valueRange = 1f..10f
        )
        Spacer(Modifier.height(16.dp))
        // Lays the centre pad out on the left and the delete control on the right, with the
        // weighted Spacer between them taking up the free width.
        Row (
            Modifier
                .background(MaterialTheme.colorScheme.background)
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Column {
                Text(resString(R.string.adjust_centre))
                // A 150dp pad that maps a tap to a centre given as fractions of its own size, so
                // the stored centre does not depend on the pixel size.
                Box(
                    Modifier
                        .size(150.dp)
                        .background(Color.Gray.copy(alpha = 0.8f))
                        .onSizeChanged { boxSize = it }
                        .pointerInput(Unit) {
                            // Each gesture is handled separately, and only its first down sets the
                            // centre, so dragging after the press does not move the dot.
                            awaitEachGesture {
                                val down = awaitFirstDown()
                                // For example, a tap at 75 by 30 pixels in a 300 by 300 pixel box
                                // gives a centre of 0.25 by 0.1.
                                val offset = down.position
                                // Store the centre relative to the box size
                                centerXY = Offset(x = offset.x / boxSize.width, y = offset.y / boxSize.height)
                                // Consuming the down marks the press as handled, so other pointer
                                // handlers that check for consumption do not act on it too.
                                down.consume()
                                // Sends the new centre along with the current distance, intensity
                                // and thickness, as the sliders do.
                                onValueChange(
                                    sfx.valueUpdated(
                                        centerXY,
                                        distance,
                                        intensity,
                                        thickness
                                    )
                                )
                            }
                        }
                ) {
                    // Skips the dot until the pad has a measured size; before that, the
                    // multiplication below would place it at the top-left corner.
                    if (boxSize.width > 0 && boxSize.height > 0) {
                        // Converts the stored fraction back into pixels: a centre of 0.5 in a 300
                        // pixel wide box puts the dot at x 150.
                        val dotX = (centerXY.x * boxSize.width).toInt()
                        val dotY = (centerXY.y * boxSize.height).toInt()
                        Box(
                            Modifier
                                .offset {
                                    // Moves the dot half its size left and up, so it centres on
                                    // the computed point.
                                    IntOffset(
                                        x = dotX - 6.dp.roundToPx(),
                                        y = dotY - 6.dp.roundToPx()
                                    )
                                }
                                .size(12.dp)
                                .background(Color.Red, CircleShape)
                        )
                    }
                }

            }
            // The weight pushes the delete column to the far end of the row.
            Spacer(Modifier.weight(1f))
            Column {
                Text(resString(R.string.delete))
                Spacer(Modifier.size(20.dp))
                // Only calls onDeleted; in ProjectSFXMenu that closes the sheet and asks the
                // caller to delete the effect of the selected panel.
                IconButton(
                    onClick = { onDeleted() },
                    modifier =Modifier.align(Alignment.CenterHorizontally)
                ) {
                    removeImageIcon()
                }
            }
        }
        Spacer(Modifier.height(26.dp))
    }

}

/**
 * Undoes the sheet's scaling: distance is divided by 100, so slider 30 is stored as 0.3. The
 * Offset is split into centerX and centerY. copy keeps every other field of the LineSFX unchanged,
 * and intensity and thickness are stored as given.
 */
internal fun LineSFX.valueUpdated(
    centerXY: Offset,
    distance: Float,
    intensity: Int,
    thickness: Float
) = copy(
    centerX = centerXY.x,
    centerY = centerXY.y,
    distance = distance / 100f,
    intensity = intensity,
    thickness = thickness
)
