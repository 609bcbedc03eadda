/*
 * Serializable layout: an id, name, aspect ratio and panel list.
 */
package com.belnolor.comicmaker.models

import kotlinx.serialization.Serializable

@Serializable
data class MangaLayout(
    var id: String,
    val name: String,
    val aspect_ratio: String,
    val panels: List<MangaPanel>
)
