/*
 * Outlines the upper-right half of a component as a triangle through its top-right, bottom-right
 * and top-left corners, so the hypotenuse runs from top-left to bottom-right.
 */
package com.belnolor.comicmaker.ui.shapes

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class TopRightTriangleShape : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val path = Path().apply {
            //top right corner
            moveTo(size.width, 0f)
            //bottom right corner
            lineTo(size.width, size.height)
            //top left corner
            lineTo(0f, 0f)
            close()
        }

        // A generic path outline is needed because the triangle is neither a rectangle nor a
        // rounded rectangle.
        return Outline.Generic(path)
    }
}
