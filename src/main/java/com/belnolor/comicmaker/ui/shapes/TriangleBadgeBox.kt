/*
 * Draws a colored triangle badge in the top-right corner of a box, with content laid over it. The
 * outer Box takes the caller's modifier. The inner Box is pinned TopEnd, is triangleSize square,
 * and is filled using the triangle shape.
 */
package com.belnolor.comicmaker.ui.shapes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * A badge in the top-right corner: a [TopRightTriangleShape] of [triangleSize] filled with
 * [badgeColor], with [content] drawn over it.
 */
@Composable
fun TriangleBadgeBox(
    modifier: Modifier = Modifier,
    badgeColor: Color,
    triangleSize: Dp,
    content: @Composable BoxScope.() -> Unit
) {
    // The outer box holds only the badge, so without a size in the modifier it shrinks to the
    // badge.
    Box(modifier = modifier) {
        // The background follows the triangle, but the content is not clipped to it and can reach
        // into the square's empty half.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(triangleSize)
                .background(badgeColor, TopRightTriangleShape()),
            contentAlignment = Alignment.TopEnd,
            content = content
        )
    }
}
