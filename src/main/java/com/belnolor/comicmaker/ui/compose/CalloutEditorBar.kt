/*
 * Draws the editing toolbar for a selected callout, plus the position, size and rotate sheets and
 * the color dialog it can open. Each tool edits a local copy of DrawParams, `drawParamsState`, and
 * passes the whole updated copy to `onDrawParamsChange`. That copy is re-synced from the
 * `drawParams` argument whenever it changes, so each edit builds on the latest parameters from the
 * caller. Opening the position, size or rotate editor closes the other two. The fixed back item
 * calls `onDone`, and the delete item calls `onDelete`.
 */
package com.belnolor.comicmaker.ui.compose

import android.util.Log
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString
import com.belnolor.comicmaker.models.DrawParams

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalloutEditBar(
    selectedCallout: String,
    svgString: String?,
    drawParams: DrawParams,
    onDrawParamsChange: (DrawParams) -> Unit,
    onDelete: () -> Unit,
    onDone: () -> Unit,
) {
    // Runs on every recomposition of the bar, so this logs each time any state read in this
    // function changes.
    Log.e(
        "callout edit bar",
        "callout edit bar recomposed"
    )
    // Passed to the `scrollable` modifier on the LazyRow below.
    val scrollState = rememberScrollState()
    // These four flags decide whether their sheet or modal is composed at all; setting one to
    // false removes that sheet from the UI.
    var adjustMenuOpen by remember {
        mutableStateOf(false)
    }
    var positionMenuOpen by remember {
        mutableStateOf(false)
    }
    var sizeMenuOpen by remember {
        mutableStateOf(false)
    }
    var rotateMenuOpen by remember {
        mutableStateOf(false)
    }
    // Keyed on the incoming value, so the slider state resets when the caller passes a new
    // `centerX`. If the caller sends back the same value, the key does not change and the dragged
    // value is kept.
    var centerX by remember(drawParams.centerX) {
        mutableStateOf(drawParams.centerX)
    }
    var centerY by remember(drawParams.centerY) {
        mutableStateOf(drawParams.centerY)
    }

    // Same keying as the center values: a new `size` from the caller replaces the local slider
    // value.
    var size by remember(drawParams.size) {
        mutableStateOf(drawParams.size)
    }
    // Also passed to RotateModal as its current value, so the modal opens at the caller's
    // rotation.
    var rotation by remember(drawParams.rotation) {
        mutableStateOf(drawParams.rotation)
    }
    // Destructured as value and setter, so `setColorDialogOpen(true)` writes the state and
    // triggers recomposition.
    val (colorDialogOpen, setColorDialogOpen) = remember {
        mutableStateOf(false)
    }
    // Remembered without a key, so it is built from `drawParams` only once; the effect below keeps
    // it current. Every tool copies from this state, so flipping a callout keeps an earlier
    // `centerX` edit instead of overwriting it.
    var drawParamsState by remember {
        mutableStateOf(drawParams)
    }
    // Effects run after composition, so in the composition where `drawParams` first changes, this
    // state still holds the previous value. The new value takes effect once the effect writes it.
    LaunchedEffect(drawParams) {
        Log.e("callout edit bar", "callout edit bar recomposed === LE")
        drawParamsState = drawParams
    }


    // The list is rebuilt on each recomposition, so each `isSelected` reflects the current flags.
    // For example, tapping Size makes only its item report selected. The flip items close the
    // rotate modal before toggling their flag.
    val items = listOf(

        EditorMenuItems(
            title = R.string.position,
            iconRes = R.drawable.adjust_position,
            onClick = {
                positionMenuOpen = true
                rotateMenuOpen = false
                sizeMenuOpen = false
            },
            isSelected = positionMenuOpen,
            selectedTint = Color.Yellow
        ),
        EditorMenuItems(
            title = R.string.size,
            iconRes = R.drawable.adjust_scale,
            onClick = {
                positionMenuOpen = false
                rotateMenuOpen = false
                sizeMenuOpen = true
            },
            isSelected = sizeMenuOpen,
            selectedTint = Color.Yellow
        ),
        EditorMenuItems(
            title = R.string.flip_horizontal,
            iconRes = R.drawable.flip_h,
            onClick = {
                rotateMenuOpen = false
                drawParamsState =
                    drawParamsState.copy(flipHorizontally = !drawParamsState.flipHorizontally)
                onDrawParamsChange(drawParamsState)

            },
            selectedTint = Color.Yellow,
        ),
        EditorMenuItems(
            title = R.string.flip_vertical,
            iconRes = R.drawable.flip_v,
            onClick = {
                rotateMenuOpen = false
                drawParamsState =
                    drawParamsState.copy(flipVertically = !drawParamsState.flipVertically)
                onDrawParamsChange(drawParamsState)
            },
            selectedTint = Color.Yellow,
        ),
        EditorMenuItems(
            title = R.string.rotate,
            iconRes = R.drawable.rotate_tag,
            onClick = {
                rotateMenuOpen = true
                positionMenuOpen = false
                sizeMenuOpen = false
            },
            isSelected = rotateMenuOpen,
            selectedTint = Color.Yellow
        ),
        EditorMenuItems(
            title = R.string.clip_to_panel,
            iconRes = R.drawable.intersect_,
            onClick = {
                drawParamsState =
                    drawParamsState.copy(clipInPanel = !drawParamsState.clipInPanel)
                onDrawParamsChange(drawParamsState)

            },
            isSelected = drawParamsState.clipInPanel,

            selectedTint = Color.Yellow,
        ),
        EditorMenuItems(
            title = R.string.color,
            iconRes = R.drawable.oil_painting,
            onClick = {
                setColorDialogOpen(true)

            },
            selectedTint = Color.Yellow,
        ),
        EditorMenuItems(
            title = R.string.delete_speech_bubble,
            iconRes = R.drawable.delete,
            onClick = { onDelete() },
            isSelected = true,
            selectedTint = Color.Red,
        )
    )

    // The color dialog is composed only while the flag is set and an SVG string is available. On
    // apply, the fill and stroke colors are merged into the copy, reported, and the dialog closes.
    if (colorDialogOpen && svgString != null) {
        ChangeCalloutColorDialog(
            svgString,
            null,
            null,
            onApply = { fillColor, strokeColor ->
                drawParamsState = drawParamsState.copy(
                    fillColor = fillColor,
                    strokeColor = strokeColor
                )
                onDrawParamsChange(drawParamsState)
                setColorDialogOpen(false)
            },
            onDismiss = {
                setColorDialogOpen(false)
            }
        )
    }
    // Dismissing the sheet clears the flag, which removes the sheet from composition.
    if (positionMenuOpen) {
        ModalBottomSheet(onDismissRequest = { positionMenuOpen = false }) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .padding(16.dp)
            ) {
                Text(resString(R.string.adjust_horizontal_position_x))
                // Each drag step updates the local value and immediately reports a full copy of
                // the parameters. The caller therefore receives a stream of updates during a drag,
                // not only one when it ends. The range runs from -0.5 to 1.5.
                Slider(
                    value = centerX,
                    onValueChange = {
                        centerX = it
                        drawParamsState = drawParamsState.copy(
                            centerX = centerX
                        )
                        onDrawParamsChange(drawParamsState)
                    },
                    valueRange = -0.5f..1.5f
                )
                // Works like the X slider but writes `centerY`, leaving the X value untouched.
                Text(resString(R.string.adjust_vetical_position_y))
                Slider(
                    value = centerY,
                    onValueChange = {
                        centerY = it
                        drawParamsState = drawParamsState.copy(
                            centerY = centerY
                        )
                        onDrawParamsChange(drawParamsState)
                    },
                    valueRange = -0.5f..1.5f
                )
            }
        }
    }

    // Holds the size slider and follows the same open/dismiss pattern as the position sheet.
    if (sizeMenuOpen) {
        ModalBottomSheet(onDismissRequest = {
            sizeMenuOpen = false
        }) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .padding(16.dp)
            ) {
                Text(resString(R.string.adjust_size))
                // The range starts at 0.1 rather than 0, so the size can never reach zero. At 2f
                // the size is twenty times the minimum.
                Slider(
                    value = size,
                    onValueChange = {
                        size = it
                        drawParamsState = drawParamsState.copy(size = size)
                        onDrawParamsChange(drawParamsState)
                    },
                    valueRange = 0.1f..2f
                )
            }
        }
    }

    // RotateModal reports each new angle through `onRotate`. The angle is stored locally and in
    // the copy, then sent to the caller.
    if (rotateMenuOpen) {
        RotateModal(onRotate = {
            rotation = it
            drawParamsState = drawParamsState.copy(rotation = rotation)
            onDrawParamsChange(drawParamsState)
        }, onDismiss = {
            rotateMenuOpen = false
        }, rotation)
    }

    // bottom menu section
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                1.dp,
                Color.Gray.copy(.4f),
                shape = RoundedCornerShape(8.dp)
            )
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Gray.copy(.2f)),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top
    ) {
        // This back item sits outside the LazyRow, so it stays visible while the other items
        // scroll. It always passes `isSelected = true`.
        MenuItemUI(
            EditorMenuItems(
                title = R.string.unselect_text,
                iconRes = R.drawable.ic_back_arrow,
                onClick = onDone,
                isSelected = true,
                selectedTint = Color.Yellow
            )
        )
        // `weight(1f)` makes the row take all the width left after the back item, so the items
        // scroll within that space.
        LazyRow(
            modifier = Modifier
                .weight(1f)
                .scrollable(
                    state = scrollState,
                    orientation = Orientation.Horizontal
                )
                .background(Color.Gray.copy(.2f)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Renders the list built above, in order. The delete item comes last and uses a red
            // tint.
            items(items) { item ->
                MenuItemUI(item)
            }
        }

    }
}
