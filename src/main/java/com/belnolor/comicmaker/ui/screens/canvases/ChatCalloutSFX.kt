/*
 * Holds a chat callout effect's settings as a serializable SFX subtype, with every field defaulted
 * so it can be built without arguments.
 */
package com.belnolor.comicmaker.ui.screens.canvases

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the serialized type name, so renaming the class leaves it unchanged.
 */
@Serializable
@SerialName("ChatCalloutSFX")
data class ChatCalloutSFX(
    val centerX: Float = 0.5f,
    val centerY: Float = 0.5f,
    val distance :Float =0.1f,
    val ratio: Float =1.0f,

    val bubbleCount: Int = 1,
    val bubbleCentreX: Float =0.5f,
    val bubbleCentreY: Float =0.5f,
    val bubbleSize: Float =0.5f,

    val text: String = ""
) : SFX()
