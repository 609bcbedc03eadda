/*
 * Shows a screen for choosing a comic page layout. Layouts are loaded once, grouped by panel
 * count, and shown in a grid of preview cards that a row of chips filters, with a favorites group
 * and optional ad slots mixed in. LayoutsScreen keeps one map from panel count to layouts in
 * Compose state, and key 0 holds the favorites. The chip row, the header, the grid and the
 * favorite toggle all read or replace that map. LayoutPreviewCard draws one layout as a 9:16 card,
 * first from a generated preview and then from a stored thumbnail if one exists, and reports taps
 * on the card and on its star through callbacks.
 */
package com.belnolor.comicmaker.ui.screens

import android.os.Bundle
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralvitix.fontawesomecomposelib.FaIcon
import com.ralvitix.fontawesomecomposelib.FaIcons
import com.belnolor.comicmaker.helper.loadLayoutsFromAssets
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.models.MangaLayoutPreviewHelper
import com.belnolor.comicmaker.remote.addToFavorite
import com.belnolor.comicmaker.remote.getFavoriteLayouts
import com.belnolor.comicmaker.remote.removeFromFavorite
import com.belnolor.comicmaker.ui.compose.ContentGridAd
import com.belnolor.comicmaker.ui.compose.canShowAd
import kotlin.math.max

@Composable
fun LayoutsScreen(onLayoutSelected: (MangaLayout) -> Unit) {
    val context = LocalContext.current
    val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    // canShowAd is read once when the screen enters composition and is then remembered, so ad
    // slots do not appear or vanish while the screen stays shown.
    val canShowAd = remember { context.canShowAd() }
    var layouts by remember { mutableStateOf(mapOf<Int, List<MangaLayout>>()) }
    // Key 2 is shown first. If loading finds favorites, the selection moves to key 0. If there are
    // no two-panel layouts, the grid shows the empty message instead.
    var selectedPanel by remember { mutableIntStateOf(2) } // Default to 2 panels

    // Keyed on Unit, so loading runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) {
        val parsedLayouts = loadLayoutsFromAssets(context)

        // Grouping by panels.size gives, for example, a layout with three panels the key 3. This
        // replaces the empty map that kept the spinner visible.
        layouts = parsedLayouts.groupBy { it.panels.size }

        val favoriteLayouts = context.getFavoriteLayouts()
        // Favorites are taken from the parsed layouts by id, so a stored id with no matching
        // layout is dropped. The group is then stored under key 0 even when it is empty, which
        // keeps the map non-empty and ends the spinner after loading.
        val faveLayout = parsedLayouts.filter {
            favoriteLayouts.contains(it.id)
        }
        // Add favorites to the map

        layouts = layouts + (0 to faveLayout)

        // Select favorites if any exist
        if (faveLayout.isNotEmpty()) {
            selectedPanel = 0
        }
    }

    // Updates the on-screen favorites group and persistent storage together. Membership is checked
    // with contains on the key-0 list, while removal filters by id, and the analytics event is
    // logged only when adding. Each change replaces the whole map, so Compose sees a new value and
    // recomposes.
    fun toggleFavorite(layout: MangaLayout) {
        val currentFavorites = layouts[0] ?: emptyList()
        if(currentFavorites.contains(layout)) {
            // Remove from favorites
            context.removeFromFavorite(layout.id)
            layouts = layouts + (0 to currentFavorites.filterNot { it.id == layout.id })
        } else {
            // Add to favorites
            firebaseAnalytics.logEvent("favorite_layouts", Bundle().apply {
                putString("layout_id", layout.id)
            })
            // New favorites are appended, so the favorites group lists them in the order they were
            // added during this session.
            layouts = layouts + (0 to currentFavorites + layout)
            // Persist
            context.addToFavorite(layout.id)
        }
    }

    // The map is empty only until the loading effect assigns it, so this branch is the loading
    // state.
    if (layouts.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    } else {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Panel selector
            LazyRow {
                // Sorting puts key 0 first, so the Favorites chip leads the row, followed by panel
                // counts in ascending order.
                val panelCounts = layouts.keys.toList().sorted()
                items(panelCounts) { panelCount ->
                    FilterChip(
                        selected = selectedPanel == panelCount,
                        onClick = { selectedPanel = panelCount },
                        label = {
                            Text(
                                if (panelCount == 0) "Favorites"
                                else "$panelCount panels"
                            )
                        },
                        modifier = Modifier.padding(4.dp)
                    )
                }
            }

            LazyColumn {
                // Header
                item {
                    Text(
                        text = if (selectedPanel == 0) "Favorites" else "${selectedPanel} panels",
                        style = MaterialTheme.typography.headlineMedium,
                        modifier = Modifier.padding(16.dp)
                    )
                }
                // A missing key yields an empty list, which leads to the empty message below.
                val listOfLayouts = layouts[selectedPanel] ?: emptyList()
                // Null entries mark ad slots, and the layouts taken from the map are never null
                // here.
                val listWithAds = listOfLayouts.toMutableList<MangaLayout?>()    //List to ad items in the list
                if (canShowAd) {
                    var i = 3
                    // Both the step and the list grow with each insert. With 12 layouts, a null
                    // goes in at index 3 (size 13), i becomes 11 and a null goes in at 11 (size
                    // 14), then i becomes 35 and the loop stops. The ads sit at indexes 3 and 11.
                    while (i <= listWithAds.size) {
                        listWithAds.add(i, null)
                        i += i * 2 + 2
                    }
                }
                // Grid of layouts after header
                item(key = "grid") {
                    // The message is shown when the selected group has no layouts, and the grid
                    // below then has no rows.
                    if (listWithAds.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = if (selectedPanel == 0)
                                    "No favorites templates added"
                                else
                                    "No templates found with $selectedPanel panels",
                                textAlign = TextAlign.Center
                            )
                        }
                    }

                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp)
                    ) {
                        // Columns are the whole number of 160 dp slots in the available width. For
                        // example, 400 dp gives 2.5, truncated to 2. The max call keeps at least
                        // one column when the width is under 160 dp.
                        val cols = max(1, (maxWidth / 160.dp).toInt())
                        // chunked leaves the last row short when the count is not a multiple of
                        // cols. For example, 5 entries in 2 columns give rows of 2, 2 and 1.
                        val rows = listWithAds.chunked(cols)

                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            rows.forEach { row ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Render each card
                                    row.forEach { layout ->
                                        if (layout != null) {
                                            Box(
                                                modifier = Modifier.weight(1f),
                                                contentAlignment = Alignment.TopStart
                                            ) {
                                                val isFavorite = layouts[0]?.contains(layout) ?: false

                                                // The lambda calls the local toggleFavorite, which
                                                // reads and writes layouts through its state holder,
                                                // so the remembered copy still sees the current
                                                // favorites.
                                                val onFavoriteClick = remember(context, firebaseAnalytics) {
                                                    { lay: MangaLayout -> toggleFavorite(lay) }
                                                }
                                                // Keyed on the layout as well, so each card gets a
                                                // callback that opens its own layout.
                                                val onOpenPreview = remember(onLayoutSelected, layout) {
                                                    {  onLayoutSelected(layout) }
                                                }

                                                LayoutPreviewCard(
                                                    layout = layout,
                                                    isFavorite = isFavorite,
                                                    modifier = Modifier.fillMaxWidth(),
                                                    onFavoriteClick = onFavoriteClick,
                                                    onClick = onOpenPreview
                                                )

                                            }
                                        } else {
                                            // Null entries from the ad insertion become ad cells
                                            // with the same weight as a card.
                                            ContentGridAd(
                                                modifier = Modifier.weight(1f)
                                            )
                                        }
                                    }

                                    // Fill empty slots in row
                                    repeat(cols - row.size) {
                                        // Spacers fill the short last row so its cards keep the
                                        // same width as those in full rows. In the 5-in-2 example,
                                        // one spacer follows the single card.
                                        Spacer(modifier = Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }
}

/**
 * Draws one layout as a card with a 9:16 aspect ratio. The image starts as a generated bitmap and
 * is replaced by a stored thumbnail when getThumbnail returns one. The star is drawn only when
 * onFavoriteClick is given, tinted magenta for a favorite and gray otherwise.
 */
@Composable
fun LayoutPreviewCard(
    layout: MangaLayout,
    modifier: Modifier = Modifier,
    isFavorite: Boolean,
    onFavoriteClick: ((MangaLayout) -> Unit)? = null,     // This will add or remove the item from favorite
    onClick: () -> Unit
) {
    // Using 9:16 aspect ratio for mobile phone
    val context = LocalContext.current

    // Initialize with a placeholder synchronously
    val placeholderBitmap = remember(layout.id) {
        // 540 by 960 pixels matches the card's 9:16 ratio. The result is remembered per layout id,
        // so it is generated again only when the id changes.
        MangaLayoutPreviewHelper.generatePreview(layout, 540, 960)
    }
    
    // State to hold the current bitmap
    var bitmap by remember { mutableStateOf(placeholderBitmap) }

    // Load thumbnail in background
    LaunchedEffect(layout.id) {
        // A null result keeps the generated preview. The bitmap state itself is not keyed, so when
        // layout.id changes, this effect, keyed on the id, is what replaces the old image.
        val loadedFromDisk = MangaLayoutPreviewHelper.getThumbnail(context, layout.id)
        bitmap = loadedFromDisk ?: placeholderBitmap
    }

    // Remembered on onClick, so the clickable modifier gets the same lambda for as long as the
    // callback stays the same.
    val onClickLister = remember(onClick) {{ onClick() }}

    Card(
        modifier = modifier
            .aspectRatio(9f/16f)
            .clickable(onClick = onClickLister),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        // The star is overlaid on the Card's surface
        Box(contentAlignment = Alignment.TopStart) {
            // The badge is aligned to the top end of the Box

            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Layout preview
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = layout.name,
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(1f)
                )
            }

            // Without a callback no star is drawn, and tapping the card only opens it.
            if(onFavoriteClick != null) {
                // Binds this card's layout into the callback, so the star reports which layout to
                // toggle.
                val onFavoriteList = remember(onFavoriteClick, layout) {
                    { onFavoriteClick(layout) }
                }

                val iconColor = if (isFavorite) Color.Magenta else Color.Gray

                FaIcon(
                    faIcon = FaIcons.Star,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .clickable(onClick = onFavoriteList),
                    size = 24.dp,
                    tint = iconColor
                )
            }
        }
    }
}
