/*
 * Keeps the loaded layouts whose id appears in recs and publishes them as the new
 * recommended-layouts state.
 */
package com.belnolor.comicmaker.ui.screens

import androidx.compose.runtime.MutableState
import com.belnolor.comicmaker.models.MangaLayout

fun fetchRecommendedLayout(
    loaded: List<MangaLayout>,
    recs: List<String>,
    recommendedLayouts: MutableState<List<MangaLayout>>
) {
    var newItems = mutableListOf<MangaLayout>()
    loaded.forEach {
        // Order follows loaded, not recs, and repeats in recs add nothing extra.
        if (recs.contains(it.id)) newItems.add(it)
    }
    recommendedLayouts.value = newItems
}
