/*
 * Holds the scale, offset, rotation and flip settings for an image as a serializable value, with
 * defaults that leave the image unchanged.
 */
package com.belnolor.comicmaker.domain.model

import kotlinx.serialization.Serializable

/**
 * 图片变换参数
 */
@Serializable
data class ImageTransform(
    val scale: Float = 1f,          // 缩放比例
    val offsetX: Float = 0f,        // X轴偏移
    val offsetY: Float = 0f,        // Y轴偏移
    val rotation: Float = 0f,       // 旋转角度
    val flipHorizontal: Boolean = false, // 水平翻转
    val flipVertical: Boolean = false    // 垂直翻转
) {
    companion object {
        /**
         * Shared instance with every parameter at its default.
         */
        val Default = ImageTransform()

        /**
         * 从 Triple<Float, Float, Float>（缩放、X 偏移、Y 偏移）转换
         */
        fun fromTriple(triple: Triple<Float, Float, Float>): ImageTransform {
            // Only scale and the two offsets come from the triple, and rotation and flips keep
            // their defaults, so (2f, 10f, -5f) gives scale 2, offsetX 10, offsetY -5.
            return ImageTransform(
                scale = triple.first,
                offsetX = triple.second,
                offsetY = triple.third
            )
        }
    }
}
