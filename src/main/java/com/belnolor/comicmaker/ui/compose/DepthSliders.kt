/*
 * Shows a bottom sheet with three sliders and a checkbox for tuning a depth-based cut, and reports
 * the chosen values only when the user presses the button. DepthControlModal unpacks the caller's
 * Triple and hosts DepthRemovalControls, which copies the three values into local state. The
 * sliders and checkbox change only that local state, so nothing reaches the caller while the user
 * drags. Pressing the button passes depth, softness, threshold and the outline flag, in that
 * order, to onDepthChange.
 */
package com.belnolor.comicmaker.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The Triple is read positionally as depth, softness and threshold. Closing the sheet calls
 * onDismiss without applying anything, and applying does not close the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DepthControlModal(
    onDismiss: () -> Unit,
    onDepthChange: (Float, Float, Float, Boolean) -> Unit,
    currentDepth: Triple<Float, Float, Float>,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        scrimColor = Color.Transparent
    ) {
        DepthRemovalControls(
            depth = currentDepth.first,
            softness = currentDepth.second,
            threshold = currentDepth.third,
            onDepthChange = onDepthChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        )
    }
}

@Composable
fun DepthRemovalControls(
    depth: Float,
    softness: Float,
    threshold: Float,
    onDepthChange: (Float, Float, Float, Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // remember has no keys here, so the parameters only seed these values on first composition. If
    // the caller later passes new values while this stays composed, the sliders keep showing the
    // local ones.
    var localDepth by remember { mutableFloatStateOf(depth) }
    var localSoftness by remember { mutableFloatStateOf(softness) }
    var localThreshold by remember { mutableFloatStateOf(threshold) }
    // The outline flag always starts unchecked, whatever the caller last applied.
    var whiteOutline by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        Column {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    "Depth Cut: ${String.format("%.2f", localDepth)}",
                    style = MaterialTheme.typography.bodyMedium
                )
                // The hint shows the band the current value falls in: for example, 0.45 is at
                // least 0.2 but below 0.6, so it shows "Mid", and 0.6 or more shows "Near".
                val hint = when {
                    localDepth < 0.2f -> "Far"
                    localDepth < 0.6f -> "Mid"
                    else -> "Near"
                }
                Text(hint, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
            // Dragging rewrites only localDepth, which recomposes the label and hint. The callback
            // is not invoked here.
            Slider(
                value = localDepth,
                onValueChange = { localDepth = it },
                valueRange = 0f..1f, modifier = Modifier
                    .height(4.dp)
                    .fillMaxWidth()
            )
        }
        Column {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    "Edge Softness: ${String.format("%.2f", localSoftness)}",
                    style = MaterialTheme.typography.bodyMedium
                )
                // Within the slider's 0.05 to 0.3 range, 0.15 reads "Balanced", while 0.22 and
                // above reads "Very soft feathering".
                val hint = when {
                    localSoftness < 0.12f -> "Sharper edges"
                    localSoftness < 0.22f -> "Balanced"
                    else -> "Very soft feathering"
                }
                Text(hint, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
            Slider(
                value = localSoftness,
                onValueChange = { localSoftness = it },
                valueRange = 0.05f..0.3f,
                modifier = Modifier.height(4.dp).fillMaxWidth(),
            )
        }
        Column {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    "Cleanup: ${String.format("%.2f", localThreshold)}",
                    style = MaterialTheme.typography.bodyMedium
                )
                // For the 0.1 to 0.5 range, 0.2 falls below 0.25 and shows "Balanced cleanup".
                val hint = when {
                    localThreshold < 0.15f -> "Soft cleanup"
                    localThreshold < 0.25f -> "Balanced cleanup"
                    else -> "Hard Cleanup"
                }
                Text(hint, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
            Slider(
                value = localThreshold,
                onValueChange = { localThreshold = it },
                valueRange = 0.1f..0.5f,
                modifier = Modifier.height(4.dp).fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(20.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = whiteOutline,
                onCheckedChange = { whiteOutline = it }
            )
            Spacer(Modifier.width(4.dp))
            Text("White Outline")
            // The weighted spacer takes the leftover row width, which pushes the button to the
            // trailing edge.
            Spacer(Modifier.weight(1f))
            // This is the only place the caller learns of the new values, passed in the same order
            // as the Triple, with the outline flag last.
            Button(
                onClick = {
                    onDepthChange(
                        localDepth,
                        localSoftness,
                        localThreshold,
                        whiteOutline
                    )
                }, content = ComposableSingletonsDepthSliders.applyLabel)
        }
    }
}
