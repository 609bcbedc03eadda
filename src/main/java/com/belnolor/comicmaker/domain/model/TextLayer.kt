/*
 * Extends Layer with the text, its styling and the box it sits in.
 */
package com.belnolor.comicmaker.domain.model

interface TextLayer : Layer {
    val text: String
    val style: TextStyle
    val bounds: TextBounds
}
