package com.belnolor.comicmaker.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Applies drag translation and scale to the dragged manga card. */
internal class DraggedItemLayerBlock(
    // Whether this item is the one being dragged.
    private val isDragged: Boolean,
    private val dragOffset: MutableState<Offset>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Only the dragged card gets translation and scale; other cards keep their layer values.
        if (isDragged) {
            graphicsLayer.translationX = dragOffset.value.x
            graphicsLayer.translationY = dragOffset.value.y
            // The card grows by 5% and follows the accumulated drag offset.
            graphicsLayer.scaleX = 1.05f
            graphicsLayer.scaleY = 1.05f
        }
    }
}
