/*
 * Extends Layer with a centre-based position, SVG markup text and a style.
 */
package com.belnolor.comicmaker.domain.model

/**
 * 气泡图层接口
 */
sealed interface CalloutLayer : Layer {
    val position: LayerPosition
    val svgContent: String
    val style: SvgStyle
}
