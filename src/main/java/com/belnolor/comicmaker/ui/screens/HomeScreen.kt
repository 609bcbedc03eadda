/*
 * Builds the home screen: a banner header with a start button, an ad slot, a row of recommended
 * layouts and a grid of up to nine projects. HomeScreen keeps four pieces of Compose state and
 * fills them from coroutines: a banner bitmap, the project list, the recommended layouts, and a
 * layout-group map. The project list reloads once on first composition and again whenever the
 * lifecycle owner reaches ON_RESUME. Each reload first clears the list. The smaller composables
 * below only lay out what they are given and report clicks through callbacks. Both the start
 * button and the project grid open projects through launchProject.
 */
package com.belnolor.comicmaker.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.belnolor.comicmaker.MangaEditorActivity
import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.getMangaBookProjects
import com.belnolor.comicmaker.helper.getProjectListManga
import com.belnolor.comicmaker.helper.loadLayoutsFromAssets
import com.belnolor.comicmaker.helper.resString
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.remote.RemoteAssetsHelper
import com.belnolor.comicmaker.ui.compose.BannerAd
import com.belnolor.comicmaker.ui.compose.BottomNavItem
import com.belnolor.comicmaker.ui.compose.StrokeText
import com.belnolor.comicmaker.ui.compose.rememberTypefaceFromAsset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Opens the book editor for the given project
fun Context.launchProject(project: MangaBookProjectData) {
    val intent = Intent(this, MangaEditorActivity::class.java)
    // The editor receives only the id string. The start button passes the literal
    // "add-new-project", and the standalone entry passes NON_PROJECT_ID.
    intent.putExtra("project_id", project.id)
    startActivity(intent)
}

/**
 * Nothing loads at the call site. Each state value starts empty and the UI fills in as each
 * coroutine finishes, so every section has to render sensibly while its data is still missing.
 */
@Composable
fun HomeScreen(navController: NavController) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // remember keeps one helper per composition, so recomposition does not rebuild it.
    val assetsHelper = remember { RemoteAssetsHelper(context) }
    val scrollState = rememberScrollState()

    var bannerImage by remember { mutableStateOf<Bitmap?>(null) }
    var projectList by remember { mutableStateOf<List<MangaBookProjectData>>(emptyList()) }
    var layoutGroups by remember { mutableStateOf<Map<Int, List<MangaLayout>>>(emptyMap()) }
    var recommendedLayouts by remember { mutableStateOf<List<MangaLayout>>(emptyList()) }

    val dirtyBrushTypeface =
        rememberTypefaceFromAsset("fonts/DirtyBrush.ttf")

    // Clearing the list first empties the grid and makes the "see all" count read zero until the
    // new list is assigned. The finished list always starts with the synthetic standalone entry,
    // so it holds one more item than getMangaBookProjects returns.
    val onReloadProjects: () -> Unit = {
        projectList = emptyList()
        coroutineScope.launch {
            val standaloneProjectPages = getProjectListManga(context)
            val standaloneProject =
                MangaBookProjectData(
                    id = NON_PROJECT_ID,
                    manga = standaloneProjectPages,
                    title = "Standalone Pages"
                )
            val allProjects = mutableListOf(standaloneProject)
            allProjects.addAll(getMangaBookProjects(context))

            // The assignment happens on the main dispatcher, so the state write that triggers
            // recomposition runs there.
            withContext(Dispatchers.Main) {
                projectList = allProjects
            }
        }
    }

    // The effect is keyed on lifecycleOwner, so a new owner removes the old observer and registers
    // a fresh one. ON_RESUME reloads the projects, which refreshes the list after returning from
    // the editor activity.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                onReloadProjects()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps the lifecycle from holding a reference to this
        // composition after it leaves.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // The Unit key runs this block once each time the screen enters composition. The banner,
    // project and recommendation loads are started separately, so a slow banner fetch does not
    // delay the other two.
    LaunchedEffect(Unit) {
        coroutineScope.launch {
            // bannerImage stays null until the fetch returns. Until then the header box still
            // takes at least its 250dp minimum height.
            val downloaded = assetsHelper.fetchBannerWithFallback()
            withContext(Dispatchers.Main) {
                bannerImage = downloaded
            }
        }
        onReloadProjects()
        coroutineScope.launch {
            val recommendedIds = assetsHelper.fetchRecommendedLayouts()
            val localLayouts = loadLayoutsFromAssets(context)
            // The recommended ids from remote config, mapped to the loaded layouts.
            val remoteLayouts = mutableStateOf<List<MangaLayout>>(emptyList())
            // This call is expected to fill remoteLayouts. Only its value is read afterwards, and
            // the holder is never observed by any composable.
            fetchRecommendedLayout(localLayouts, recommendedIds, remoteLayouts)

            withContext(Dispatchers.Main) {
                // The order is the first three local layouts, then the remote picks, then every
                // local layout. For example, local [A,B,C,D] with remote [X] gives
                // [A,B,C,X,A,B,C,D], so the first three local layouts appear twice.
                recommendedLayouts = mutableListOf<MangaLayout>().apply {
                    addAll(localLayouts.take(3))
                    addAll(remoteLayouts.value)
                    addAll(localLayouts)
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
    ) {
        // The header grows with the banner's height but is clamped between 250dp and 550dp.
        // ContentScale.Crop trims the image to fit inside that range.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 250.dp, max = 550.dp)
        ) {
            // The gradient overlay drawn next spaces its eight colour stops evenly. It stays
            // transparent down to 3/7 of the height, darkens at 4/7 and 5/7, and is fully opaque
            // from 6/7 down. This leaves the top of the banner clear and puts the title text on a
            // dark bottom edge.
            bannerImage?.let { bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "banner",
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter),
                    contentScale = ContentScale.Crop
                )
            }

            // Fades the banner into a dark bottom edge
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                Color.Transparent,
                                Color.Transparent,
                                Color.Transparent,
                                Color(0x78121212),
                                Color(0xDF121212),
                                Color(0xFF121212),
                                Color(0xFF121212)
                            )
                        )
                    )
            )


            // This column is declared after the gradient, so it draws on top of it, anchored to
            // the bottom of the header.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                StrokeText(
                    text = "_k o m i k u s_",
                    fontSize = 60.sp,
                    fontWeight = FontWeight.Bold,
                    fillColor = Color.Black,
                    strokeColor = Color.White.copy(0.9f),
                    strokeWidth = 5f,
                    font = dirtyBrushTypeface,
                )
                Spacer(modifier = Modifier.height(28.dp))
                Text(
                    text = "Turn Your Imagination Into Manga",
                    fontSize = 12.sp,
                    letterSpacing = 4.sp,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(12.dp))

                // The id "add-new-project" does not come from the project list, so this click
                // always sends the editor a request that matches no listed project.
                CalloutArrowButton("Start Now", modifier = Modifier.padding(bottom = 8.dp)) {
                    context.launchProject(MangaBookProjectData(id = "add-new-project"))
                }
            }
        }

        Spacer(modifier = Modifier.height(4.dp))
        // The page string labels which screen the ad is shown on.
        BannerAd(modifier = Modifier.align(Alignment.CenterHorizontally), page = "home")
        Spacer(modifier = Modifier.height(20.dp))

        // The whole section, header included, is hidden until the recommendation coroutine assigns
        // a non-empty list.
        if (recommendedLayouts.isNotEmpty()) {
            HomeSectionHeader(
                title = resString(R.string.recommended_layouts),
                seeAll = resString(R.string.see_all),
                onSeeAll = {
                    navController.navigate(BottomNavItem.Layouts.route) {
                        // Popping to the start destination with saveState, together with
                        // launchSingleTop and restoreState, keeps a single copy of the target tab
                        // and brings back its saved state instead of stacking new copies.
                        popUpTo(navController.graph.startDestinationId) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                }
            )

            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                contentPadding = PaddingValues(horizontal = 16.dp)
            ) {
                items(recommendedLayouts) { layout ->
                    RecommendedLayoutItem(
                        layout, context, layoutGroups
                    )
                }
            }
            Spacer(modifier = Modifier.height(32.dp))
        }

        // The count uses the full projectList size, including the standalone entry, even though
        // the grid below shows at most nine items.
        HomeSectionHeader(
            title = resString(R.string.your_projects),
            seeAll = resString(R.string.see_all_size, projectList.size),
            onSeeAll = {
                navController.navigate(BottomNavItem.Project.route) {
                    popUpTo(navController.graph.startDestinationId) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            }
        )

        // Nine items give at most three rows of three in ProjectGrid.
        val safeProjectList = projectList.take(9)
        ProjectGrid(
            projects = safeProjectList,
            onProjectClick = { project -> context.launchProject(project) }
        )

        Spacer(modifier = Modifier.height(80.dp))
    }
}

/**
 * SpaceBetween pushes the title to the left edge and the link to the right. Only the link text is
 * clickable, not the whole row.
 */
@Composable
fun HomeSectionHeader(
    title: String,
    seeAll: String = "See All >",
    onSeeAll: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
        )
        Text(
            text = seeAll,
            modifier = Modifier.clickable { onSeeAll() },
            color = MaterialTheme.colorScheme.primary
        )
    }
}

/**
 * The card has a fixed 160 by 220dp size, a light grey rounded box and the layout name centred. It
 * draws no preview image of the layout.
 */
@Composable
fun RecommendedLayoutCard(layout: MangaLayout) {
    Box(
        modifier = Modifier
            .width(160.dp)
            .height(220.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFECECEC))
    ) {
        Text(
            text = layout.name,
            modifier = Modifier.align(Alignment.Center),
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Projects are split into rows of three, and each card gets weight 1 so the three columns share
 * the row width equally. For example, seven projects give rows of 3, 3 and 1.
 */
@Composable
fun ProjectGrid(
    projects: List<MangaBookProjectData>,
    onProjectClick: (MangaBookProjectData) -> Unit
) {
    val rows = projects.chunked(3)

    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        rows.forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowItems.forEach { project ->
                    MangaBookProjectCard(
                        modifier = Modifier.weight(1f),
                        project = project,
                        openProject = { onProjectClick(project) }
                    )
                }
                // Short rows are padded with weighted spacers. In the 3, 3, 1 example the last row
                // gets two spacers, so its single card keeps a third of the width and lines up
                // with the column above it.
                repeat(3 - rowItems.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
        }
    }
}

@Composable
fun CalloutArrowButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Column(
        modifier = modifier.wrapContentSize(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A 20dp triangle sits above the pill and points upward.
        Canvas(modifier = Modifier.size(20.dp)) {
            val path = Path().apply {
                // The path starts at the top centre, runs to the bottom-left and bottom-right
                // corners, and closes. The base lies along the canvas bottom, right above the
                // pill.
                moveTo(size.width / 2, 0f)
                lineTo(0f, size.height)
                lineTo(size.width, size.height)
                close()
            }
            drawPath(path, color = Color.White)
        }

        // Clip comes before clickable, so the touch ripple follows the rounded shape. Padding
        // comes after clickable, so the padded area is part of the touch target. The arrow above
        // is not clickable.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .clickable { onClick() }
                .padding(horizontal = 24.dp, vertical = 12.dp)
        ) {
            Text(
                text = text,
                style = MaterialTheme.typography.titleMedium.copy(
                    color = Color(0xFFFF4B4B), fontWeight = FontWeight.Bold
                )
            )
        }
    }
}
