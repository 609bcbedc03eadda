/*
 * Provides the Compose UI for writing and editing one text item of a comic. AddTextDialog gathers
 * a string and a font size and returns a TextModel only when confirmed. TextEditPanel shows a
 * toolbar whose items open one editor at a time: text, position, size, rotation or more options.
 * Each edit copies the panel's current model, stores the copy and reports it through
 * onTextModelChange. Position and size are edited as a center plus a width and height, then turned
 * back into edge coordinates kept within 0..1.
 */
package com.belnolor.comicmaker.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import com.ralvitix.fontawesomecomposelib.FaIcons
import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString
import com.belnolor.comicmaker.models.TextModel

/**
 * Edits stay in local state until the confirm button is pressed, and dismissing drops them. On
 * confirm, onTextAdded runs before onDismiss, so the caller gets the model before the dialog
 * closes.
 */
@Composable
fun AddTextDialog(
    initialText: TextModel?,
    onDismiss: () -> Unit,
    onTextAdded: (TextModel) -> Unit
) {
    // Starts empty when there is no model to edit.
    var text by remember { mutableStateOf(initialText?.text ?: "") }
    // Kept as a Float so the Slider can drive it directly, and falls back to 16 when there is no
    // initial model.
    var fontSize by remember { mutableStateOf(initialText?.size?.toFloat() ?: 16f) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val textModel = if (initialText != null) {
                    // copy keeps the id, edges, rotation and other fields, replacing only text and
                    // size. The size is truncated, so a slider value of 23.8 is saved as 23.
                    initialText.copy(text = text, size = fontSize.toInt())
                } else {
                    // Fields not named here take TextModel's default values.
                    TextModel(
                        text = text,
                        size = fontSize.toInt()
                    )
                }
                onTextAdded(textModel)
                onDismiss()
            }) {
                // Shows the add label for a new item and the save label when editing one.
                Text(if (initialText == null) resString(R.string.add_text) else resString(R.string.save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsAddTextDialog.cancelLabel)
        },
        title = {
            Text(
                if (initialText == null) resString(R.string.add_text) else resString(
                    R.string.edit_text
                )
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = ComposableSingletonsAddTextDialog.textFieldLabel
                )

                Column(horizontalAlignment = Alignment.Start) {
                    // Shows the truncated value, which is the same number that gets saved.
                    Text("Font Size: ${fontSize.toInt()}")
                    // Limits the chosen size to 8..72.
                    Slider(
                        value = fontSize,
                        onValueChange = { fontSize = it },
                        valueRange = 8f..72f
                    )
                }
            }
        }
    )
}

/**
 * The opt-in is needed because ModalBottomSheet is an experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TextEditPanel(
    textModel: TextModel,
    onDelete: (String) -> Unit,
    onDone: () -> Unit,
    onTextModelChange: (TextModel) -> Unit,
) {
    // Keyed on the whole model, so a new instance from the caller replaces the local copy. Between
    // such replacements, each handler copies from currentModel, so edits made in the panel build
    // on one another.
    var currentModel by remember(key1 = textModel) {
        mutableStateOf(textModel)
    }
    // One flag per editor. Most menu handlers clear the other flags, so the sheets do not stack.
    var showTextDialog by remember { mutableStateOf(false) }
    var showSizeSheet by remember { mutableStateOf(false) }
    var showPositionSheet by remember { mutableStateOf(false) }
    var showRotateSheet by remember {
        mutableStateOf(false)
    }
    var showMoreSheet by remember {
        mutableStateOf(false)
    }

    // States derived/safe for UI edits
    var topLeftX by remember {
        // The edge values are written back only by applyRectChange, which works them out again
        // from center and size.
        mutableStateOf(textModel.topLeftX)
    }
    var topLeftY by remember {
        mutableStateOf(textModel.topLeftY)
    }
    var bottomRightX by remember {
        mutableStateOf(textModel.bottomRightX)
    }
    var bottomRightY by remember {
        mutableStateOf(textModel.bottomRightY)
    }

    // Center and size for "Position" adjustments
    var centerX by remember(key1 = textModel.id) {
        // The center and size are derived from the edges of each new model (a new id). Example:
        // topLeftX 0.2 and bottomRightX 0.6 give centerX 0.4 and width 0.4.
        mutableStateOf((textModel.topLeftX + textModel.bottomRightX) / 2f)
    }
    var centerY by remember(key1 = textModel.id) {
        mutableStateOf((textModel.topLeftY + textModel.bottomRightY) / 2f)
    }
    var width by remember(key1 = textModel.id) {
        mutableStateOf(textModel.bottomRightX - textModel.topLeftX)
    }
    var height by remember(key1 = textModel.id) {
        mutableStateOf(textModel.bottomRightY - textModel.topLeftY)
    }

    // Rotation and scale are kept apart from the model so their sheets open at the last value.
    // Like the center and size, they reset only when the id changes.
    var rotation by remember(key1 = textModel.id) { mutableStateOf(textModel.rotation) }
    var scale by remember(key1 = textModel.id) { mutableStateOf(textModel.scale) }

    // Keep these in sync when rect changes
    fun applyRectChange() {
        // Clamping the top-left edge keeps the whole box on the unit range. Example: centerX 0.9
        // and width 0.4 give 0.7, which is clamped to 0.6, so the box spans 0.6 to 1.0.
        topLeftX = (centerX - width / 2f).coerceIn(0f, 1f - width)
        topLeftY = (centerY - height / 2f).coerceIn(0f, 1f - height)
        // The far edges are taken from the clamped near edges, so width and height are kept
        // exactly even when the center was pushed inward.
        bottomRightX = topLeftX + width
        bottomRightY = topLeftY + height

        // Copying from currentModel keeps the text, rotation, color and other fields, replacing
        // only the four edges.
        currentModel = currentModel.copy(
            topLeftX = topLeftX,
            topLeftY = topLeftY,
            bottomRightX = bottomRightX,
            bottomRightY = bottomRightY
        )
        onTextModelChange(currentModel)
    }

    // Gravity toggle (0: Start, 1: Center, 2: End)
    fun cycleGravity() {
        // Any value other than 0 or 1 goes to 0, so 2 wraps back and an unexpected 5 also becomes
        // 0.
        val newGravity = when (currentModel.gravity) {
            0 -> 1
            1 -> 2
            else -> 0
        }
        currentModel = currentModel.copy(gravity = newGravity)
        onTextModelChange(currentModel)
    }

    // The Unselect button stays fixed at the start, and the remaining items scroll beside it.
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
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Hands onDone straight to the caller; the panel does not close any open sheet itself.
        MenuItemUI(
            EditorMenuItems(
                title = R.string.unselect_text,
                iconRes = R.drawable.ic_back_arrow,
                onClick = onDone,
                isSelected = true,
                selectedTint = Color.Yellow,
            )
        )
        val scrollState = rememberScrollState()
        // weight(1f) gives the row only the width left after the fixed button, so its items scroll
        // instead of overflowing.
        LazyRow(
            modifier = Modifier
                .weight(1f)
                .scrollable(
                    state = scrollState,
                    orientation = Orientation.Horizontal
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Opening the text dialog closes the position, size and rotate sheets.
            item {
                MenuItemUI(
                    EditorMenuItems(
                        title = R.string.edit_text,
                        iconRes = R.drawable.edit_2,
                        onClick = {
                            showTextDialog = true
                            showPositionSheet = false
                            showSizeSheet = false
                            showRotateSheet = false
                        },
                        isSelected = showTextDialog,
                        selectedTint = Color.Yellow
                    )
                )
            }
            item {
                MenuItemUI(
                    EditorMenuItems(
                        title = R.string.position,
                        iconRes = R.drawable.adjust_position,
                        onClick = {
                            showTextDialog = false
                            showPositionSheet = true
                            showSizeSheet = false
                            showRotateSheet = false
                        },
                        isSelected = showPositionSheet,
                        selectedTint = Color.Yellow
                    )
                )
            }
            item {
                MenuItemUI(
                    EditorMenuItems(
                        title = R.string.size,
                        iconRes = R.drawable.adjust_scale,
                        onClick = {
                            showTextDialog = false
                            showSizeSheet = true
                            showPositionSheet = false
                            showRotateSheet = false
                        },
                        isSelected = showSizeSheet,
                        selectedTint = Color.Yellow
                    )
                )
            }
            item {
                MenuItemUI(
                    EditorMenuItems(
                        title = R.string.rotate,
                        iconRes = R.drawable.rotate,
                        onClick = {
                            showRotateSheet = true;
                            showSizeSheet = false
                            showPositionSheet = false
                        },
                        isSelected = showRotateSheet,
                        selectedTint = Color.Yellow
                    )
                )
            }
            // The icon follows the current gravity. Tapping changes it at once and reports it,
            // without opening a sheet.
            item {
                MenuItemUI(
                    EditorMenuItems(
                        title = R.string.gravity,
                        faIcon = when (currentModel.gravity) {
                            0 -> FaIcons.alignLeft
                            1 -> FaIcons.alignCenter
                            else -> FaIcons.alignRight
                        },
                        onClick = { cycleGravity() }
                    )
                )
            }
            item {
                MenuItemUI(
                    EditorMenuItems(
                        title = R.string.more_options,
                        iconRes = R.drawable.more,
                        onClick = {
                            showPositionSheet = false
                            showSizeSheet = false
                            showRotateSheet = false
                            showMoreSheet = true
                        },
                        isSelected = showMoreSheet,
                        selectedTint = Color.Yellow
                    )
                )
            }
            // Clears the sheet flags before calling onDelete with the id of the model the panel
            // was given.
            item {
                MenuItemUI(
                    EditorMenuItems(
                        title = R.string.delete,
                        iconRes = R.drawable.delete,
                        onClick = {
                            showRotateSheet = false
                            showSizeSheet = false
                            showPositionSheet = false
                            showMoreSheet = false
                            onDelete(textModel.id)

                        },
                        isSelected = true,
                        selectedTint = Color.Red
                    )
                )
            }

        }
    }

    // The sheet edits only the center. Each change goes through applyRectChange, which clamps the
    // edges and reports the model.
    if (showPositionSheet) {
        TextPositionSheet(
            centerX = centerX,
            centerY = centerY,
            onPositionChange = { cx, cy ->
                centerX = cx
                centerY = cy
                applyRectChange()
            },
            onDismiss = { showPositionSheet = false }
        )
    }
    if (showMoreSheet) {
        ModalBottomSheet(
            onDismissRequest = { showMoreSheet = false }
        ) {
            // The color editor hands back a whole model, which replaces currentModel and is
            // reported. The sheet closes after the first change.
            TextColorCompose(current = currentModel) {
                currentModel = it
                onTextModelChange(currentModel)
                showMoreSheet = false
            }
        }
    }

    // Width and height are clamped to 0.05..1 before the box is rebuilt. For example, a width of
    // 1.3 becomes 1, which forces topLeftX to 0 in applyRectChange.
    if (showSizeSheet) {
        TextSizeSheet(
            widthValue = width,
            heightValue = height,
            textScale = scale,
            onSizeChange = { w, h ->
                width = w.coerceIn(0.05f, 1f)
                height = h.coerceIn(0.05f, 1f)
                applyRectChange()
            },
            onScaleChange = { s ->
                scale = s.coerceIn(0.05f, 4f)
                currentModel = currentModel.copy(scale = s)
                onTextModelChange(currentModel)
            },
            onDismiss = { showSizeSheet = false }
        )
    }
    if (showRotateSheet) {
        // Starts from the stored rotation. Each new angle is saved locally and reported as a
        // copied model.
        RotateModal(
            onRotate = {
                rotation = it
                currentModel = currentModel.copy(rotation = it)
                onTextModelChange(currentModel)
            }, onDismiss = {
                showRotateSheet = false
            }, initialRotation = rotation
        )
    }

    if (showTextDialog) {
        // The dialog edits currentModel, and only its text and size are taken back from the
        // result, so changes made in the other sheets stay.
        AddTextDialog(
            initialText = currentModel,
            onDismiss = { showTextDialog = false },
            onTextAdded = {
                currentModel =
                    currentModel.copy(text = it.text, size = it.size)
                onTextModelChange(currentModel)
                showTextDialog = false
            }
        )
    }
}

/**
 * Previews the panel in light and dark themes with a minimal model and callbacks that do nothing.
 */
@PreviewLightDark
@Composable
fun TextEditPanelPreview() {
    TextEditPanel(
        textModel = TextModel(
            id = "1",
            text = "test"
        ),
        onDelete = {},
        onDone = {},
        onTextModelChange = {},
    )
}
