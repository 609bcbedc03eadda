/*
 * Shows modal bottom sheets for editing a text element's position and size, each a Material 3
 * sheet holding a column of labelled sliders. The sheets hold no state of their own: they show the
 * values passed in and report every slider move through callbacks. The caller must recompose with
 * the updated values for the sliders to move. Dismissing a sheet calls onDismiss.
 */
package com.belnolor.comicmaker.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString

@Composable
fun TextPositionMenu(
    centerX: Float,
    centerY: Float,
    onPositionChange: (x: Float, y: Float) -> Unit,
    onDismiss: () -> Unit,
) {
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TextPositionSheet(
    centerX: Float,
    centerY: Float,
    onPositionChange: (x: Float, y: Float) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(resString(R.string.adjust_horizontal_position_x))
            // Pairs the new X with the current centerY so moving one axis keeps the other; keying
            // remember on centerY rebuilds the lambda when Y changes, so it never sends a stale Y.
            // For example, with centerY at 0.3, dragging X to 0.7 calls onPositionChange(0.7,
            // 0.3).
            val onXChange = remember(onPositionChange, centerY) {
                { x: Float ->
                    onPositionChange(x, centerY)
                }
            }
            // The slider is controlled: its value is centerX, so if the caller does not feed back
            // the new value the thumb returns to the old one.
            Slider(
                value = centerX,
                onValueChange = onXChange,
                valueRange = 0f..1f,
            )

            Text(resString(R.string.adjust_vetical_position_y))
            // Mirrors the X case, keyed on centerX so a drag on Y keeps the latest X.
            val onYChange = remember(onPositionChange, centerX) {
                { y: Float ->
                    onPositionChange(centerX, y)
                }
            }
            Slider(
                value = centerY,
                onValueChange = onYChange,
                valueRange = 0f..1f,
            )
        }
    }
}


@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TextSizeSheet(
    widthValue: Float,
    heightValue: Float,
    textScale: Float,
    onSizeChange: (w: Float, h: Float) -> Unit,
    onScaleChange: (scale: Float) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            run {
                Text(resString(R.string.adjust_size))

                Text("Width")
                // Sends the new width with the current heightValue; with heightValue at 0.2,
                // dragging to 0.5 calls onSizeChange(0.5, 0.2).
                val onWidthChange = remember(onSizeChange, heightValue) {
                    { width: Float ->
                        onSizeChange(width, heightValue)
                    }
                }
                // The lower bound of 0.05 stops the slider from reaching a zero width; height uses
                // the same range.
                Slider(
                    value = widthValue,
                    onValueChange = onWidthChange,
                    valueRange = 0.05f..1f,
                )
                Text("Height")
                // Keyed on widthValue for the same reason the width callback is keyed on
                // heightValue.
                val onHeightChange = remember(onSizeChange, widthValue) {
                    { height: Float ->
                        onSizeChange(widthValue, height)
                    }
                }
                Slider(
                    value = heightValue,
                    onValueChange = onHeightChange,
                    valueRange = 0.05f..1f,
                )
            }
            run {
                Text(resString(R.string.size))
                val onScaleSliderChange = remember(onScaleChange) {
                    { newValue: Float ->
                        onScaleChange(newValue)
                    }
                }
                // Scale is reported on its own through onScaleChange, apart from width and height,
                // over 0.05 to 4.
                Slider(
                    value = textScale,
                    onValueChange = onScaleSliderChange,
                    valueRange = 0.05f..4f,
                )
            }
        }
    }
}
