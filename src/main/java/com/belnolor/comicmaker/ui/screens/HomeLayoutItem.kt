package com.belnolor.comicmaker.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnolor.comicmaker.launchManga
import com.belnolor.comicmaker.models.MangaLayout

@Composable
inline fun HomeLayoutItem(
    items: List<MangaLayout>,
    index: Int,
    context: Context,
    layoutsState: MutableState<List<List<MangaLayout?>?>>,
) {
    // index must lie within items, or this throws.
    val manga = items[index]
    Box(
        modifier = Modifier.size(120.dp, 214.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Only the first entry of layoutsState decides selection; a null entry means unselected,
        // and an empty outer list throws.
        val isSelected = layoutsState.value[0]?.contains(manga) ?: false
        LayoutPreviewCard(
            manga, Modifier.fillMaxWidth(),
            isSelected
        ) {
            launchManga(context, manga)
        }
    }
}

/**
 * A recommended layout on Home: the layout's preview card at the size HomeLayoutItem uses; a tap
 * opens the layout in the page editor. The layout shows as selected when it is in the group under
 * key 0 of [layouts].
 */
@Composable
fun RecommendedLayoutItem(
    layout: MangaLayout,
    context: Context,
    layouts: Map<Int, List<MangaLayout>>,
) {
    Box(
        modifier = Modifier.size(120.dp, 214.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        val isSelected = layouts[0]?.contains(layout) ?: false
        LayoutPreviewCard(
            layout, Modifier.fillMaxWidth(),
            isSelected
        ) {
            launchManga(context, layout)
        }
    }
}
