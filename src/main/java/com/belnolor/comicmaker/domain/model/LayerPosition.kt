package com.belnolor.comicmaker.domain.model

import kotlinx.serialization.Serializable

/**
 * 图层位置信息（归一化坐标 0-1）
 */
@Serializable
data class LayerPosition(
    val centerX: Float = 0.5f,  // 中心点 X 坐标 (0-1)
    val centerY: Float = 0.5f,  // 中心点 Y 坐标 (0-1)
    val rotation: Float = 0f,   // 旋转角度
    val scale: Float = 1f        // 缩放比例
) {
    companion object {
        /**
         * Centred at 0.5, 0.5, with no rotation and unit scale.
         */
        val Default = LayerPosition()
    }
}
