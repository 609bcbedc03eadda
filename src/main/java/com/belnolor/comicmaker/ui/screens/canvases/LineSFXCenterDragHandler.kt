/*
 * Turns drag positions over the effect's box into a center point stored as fractions, and reports
 * a rebuilt LineSFX on every drag move. The handler keeps no state of its own. The caller owns
 * boxSize and centralPoint. The distance, intensity and thickness states are only read, so a drag
 * changes nothing but the center.
 */
package com.belnolor.comicmaker.ui.screens.canvases

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlin.ranges.coerceIn

/**
 * Drags move the LineSFX center and report the updated effect.
 */
internal class LineSFXCenterDragHandler(
    private val boxSize: MutableState<IntSize>,
    private val centralPoint: MutableState<Offset>,
    private val onValueChange: (LineSFX) -> Unit,
    private val sfx: LineSFX,
    private val distance: MutableState<Float>,
    private val intensity: MutableState<Int>,
    private val thickness: MutableState<Float>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onDrag is given, so the center follows the pointer from the first move and simply
        // stays at the last position when the finger lifts.
        detectDragGestures(
            onDrag = { change: PointerInputChange, _: Offset ->
                change.consume()
                if (boxSize.value.width > 0 && boxSize.value.height > 0) {
                    // Stored as 0..1 fractions, matching how drawLineSFX maps center onto path
                    // bounds; drags outside clamp to the edge.
                    val x = (change.position.x / boxSize.value.width).coerceIn(0f, 1f)
                    // Example: with a 400x200 box, a pointer at (100, 250) gives x 0.25 and y
                    // 1.25, clamped to 1.
                    val y = (change.position.y / boxSize.value.height).coerceIn(0f, 1f)
                    // The center is written before the report, so valueUpdated reads the new
                    // center from the same state the box shows.
                    centralPoint.value = Offset(x, y)
                    // valueUpdated is always called on the sfx the handler was built with, not on
                    // the last value it reported.
                    onValueChange(
                        sfx.valueUpdated(
                            centralPoint.value,
                            distance.value,
                            intensity.value,
                            thickness.value
                        )
                    )
                }
            }
        )
    }
}
