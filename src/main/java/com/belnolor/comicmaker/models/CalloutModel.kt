package com.belnolor.comicmaker.models

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class CalloutModel(
    val id: String = UUID.randomUUID().toString(),
    val calloutSVG: String? = null,
    val elementAsset: String? = null,
    val drawParams: DrawParams = DrawParams(),
    val associateWithPanel: Int? = null
) {
    /**
     * Returns the SVG with fill and stroke colors replaced if specified in drawParams.
     */
    val colorizedSVG: String? get() {
        // With no SVG there is nothing to recolor, so null comes back regardless of drawParams.
        if (calloutSVG == null) return null
        // Regex to match fill colors like "fill: #FFFFFF" or "fill:#FF0000"
        val regex = Regex("fill\\s*:\\s*#[0-9a-fA-F]{3,6}")
        // Only the colon form with a hex color matches; a null color leaves its property
        // untouched.
        val regexStroke = Regex("stroke\\s*:\\s*#[0-9a-fA-F]{3,6}")
        val preprocessed = if (drawParams.fillColor != null) {
            regex.replace(calloutSVG) { "fill:${drawParams.fillColor}" }
        } else calloutSVG
        return if (drawParams.strokeColor != null) {
            regexStroke.replace(preprocessed) { "stroke:${drawParams.strokeColor}" }
        } else preprocessed
    }
}
