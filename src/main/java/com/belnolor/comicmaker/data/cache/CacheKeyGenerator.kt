package com.belnolor.comicmaker.data.cache

/**
 * Generates consistent cache keys for different types of data.
 */
object CacheKeyGenerator {

    fun forThumbnail(projectId: String): String {
        return "thumb_$projectId"
    }

    /**
     * Generate cache key for an image with effects.
     */
    fun forImageWithEffect(imagePath: String, effectType: Int, effectParams: Map<String, Float>): String {
        // Map.hashCode is the sum of its entries' hashes, so maps with the same entries give the
        // same key regardless of insertion order.
        val paramsHash = effectParams.hashCode()
        return "img_${imagePath.hashCode()}_effect_${effectType}_${paramsHash}"
    }

    /**
     * Generate cache key for a panel image.
     */
    fun forPanelImage(projectId: String, panelIndex: Int): String {
        return "panel_${projectId}_$panelIndex"
    }

    /**
     * Generate cache key for the art transform image.
     */
    fun forArtTransfer(imagePath: String, style: String): String {
        return "art_${imagePath.hashCode()}_${style.hashCode()}"
    }


}
