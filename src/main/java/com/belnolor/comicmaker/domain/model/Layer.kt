/*
 * Sealed base contract giving every layer an id and a nullable panel index.
 */
package com.belnolor.comicmaker.domain.model

/**
 * 图层基础接口
 */
sealed interface Layer {
    val id: String
    val panelIndex: Int?
}
