/*
 * Shows a grid of manga projects: a built-in "Standalone Pages" entry first, then the saved book
 * projects. The screen holds the project list and the project waiting for delete confirmation. It
 * reloads the list on first composition and on every resume, so changes made in the editor
 * activity show up on return. Each card loads its own page count and thumbnail on the IO
 * dispatcher. Tapping a card opens the editor with the project id. Deleting a saved project goes
 * through a confirmation dialog whose completion callback reloads the list.
 */
package com.belnolor.comicmaker.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.FontManager
import com.belnolor.comicmaker.helper.deleteMangaProject
import com.belnolor.comicmaker.helper.getMangaBookProjects
import com.belnolor.comicmaker.helper.getProjectListManga
import com.belnolor.comicmaker.helper.resString
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.ui.compose.BannerAd
import com.belnolor.comicmaker.ui.shapes.TriangleBadgeBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Id for the built-in entry that holds pages belonging to no book project. Cards check this id to
 * hide delete controls and to count the standalone pages saved under filesDir/projects instead of
 * the project's own pages.
 */
const val NON_PROJECT_ID = "non-project"
@Composable
fun MangaPagesScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val lifecycleOwner = LocalLifecycleOwner.current

    // The list is always replaced as a whole rather than changed in place, so every reload
    // triggers recomposition of the grid.
    var projects by remember { mutableStateOf<List<MangaBookProjectData>>(emptyList()) }
    // When this is non-null the confirmation dialog is shown. Yes, No and dismiss all set it back
    // to null.
    var selectedProject by remember { mutableStateOf<MangaBookProjectData?>(null) }

    // The list is cleared first, so the grid empties while loading. The standalone entry is built
    // from the loose pages and placed at index 0. For example, two saved projects A and B give
    // [Standalone, A, B].
    fun reloadPages() {
        projects = emptyList()
        Log.e("MangaPagesScreen", "reloadPages")
        scope.launch {
            val pages = getProjectListManga(context)
            val mangaProject = MangaBookProjectData(
                id = NON_PROJECT_ID,
                manga = pages,
                title = "Standalone Pages"
            )

            val loadedProjects = getMangaBookProjects(context)

            // The new list is assigned on the main thread, whichever thread the loader helpers
            // finished on.
            withContext(Dispatchers.Main) {
                projects = mutableListOf(mangaProject).apply {
                    addAll(loadedProjects)
                }
            }
        }
    }

    // Keyed on the lifecycle owner, so the observer is moved if the owner changes. It is removed
    // on dispose and never fires after the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                reloadPages()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Runs once when the screen first enters composition. This gives an initial load alongside the
    // resume-driven reloads.
    LaunchedEffect(Unit) {
        reloadPages()
    }

    // Confirmation dialog
    selectedProject?.let { project ->
        AlertDialog(
            onDismissRequest = { selectedProject = null },
            title = { Text("Delete Project") },
            text = { Text("Are you sure you want to delete this project?") },
            confirmButton = {
                TextButton(onClick = {
                    deleteMangaProject(context, project) {
                        // Runs as the completion callback of the delete. The dialog closes right
                        // away, without waiting for the deletion to finish.
                        reloadPages()
                    }
                    selectedProject = null
                }) {
                    Text("Yes")
                }
            },
            dismissButton = {
                TextButton(onClick = { selectedProject = null }) {
                    Text("No")
                }
            })
    }

    // The banner is drawn over the grid. The 30dp top padding on the grid keeps its first row from
    // sitting under the banner.
    Box(modifier = Modifier.fillMaxSize()) {

        // The grid content
        LazyVerticalGrid(
            columns = GridCells.Adaptive(160.dp),
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 30.dp),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            // Only non-standalone entries get a delete callback. With [Standalone, A, B], only A
            // and B show the badge, and tapping it opens the dialog.
            items(projects, key = { it.id }) { project ->

                MangaBookProjectCard(
                    project = project,
                    onDelete = if (project.id != NON_PROJECT_ID) {
                        { p: MangaBookProjectData -> selectedProject = p }
                    } else null,
                    // The editor receives only the id under "project_id". For the standalone entry
                    // that id is NON_PROJECT_ID.
                    openProject = { projectData ->
                        context.launchProject(projectData)
                    }
                )
            }
        }

        // BannerAd positioned at the top of the screen
        Box(
            modifier = Modifier.align(Alignment.TopCenter) // Always stays at top
        ) {
            BannerAd(page = "Home")
        }
    }
}

/**
 * Shows one project as a 9:16 tile with a thumbnail or placeholder, an optional delete badge, and
 * a bottom bar with the title and page count. It also renders a special "create new project" tile
 * for a reserved id. Count and thumbnail are local state of the card's project, filled by an
 * effect on the IO dispatcher.
 */
@Composable
fun MangaBookProjectCard(
    modifier: Modifier = Modifier,
    project: MangaBookProjectData,
    onDelete: ((MangaBookProjectData) -> Unit)? = null,
    openProject: (MangaBookProjectData) -> Unit
) {
    val context = LocalContext.current
    var thumbnail by remember(project) { mutableStateOf<Bitmap?>(null) }
    var count by remember(project) { mutableIntStateOf(0) }

    // Keyed on project, so a card that is handed another project loads that one's count and
    // thumbnail afresh. The standalone entry reads the saved standalone pages directly and ignores
    // project.manga. Other projects use their own pages list.
    LaunchedEffect(project) {
        if (project.id == NON_PROJECT_ID) {
            withContext(Dispatchers.IO) {

                // The count equals the number of saved standalone pages. With none the count
                // stays 0 and the tile shows "No Preview".
                val mangaPages = getProjectListManga(context)
                count = mangaPages.size

                if (mangaPages.isNotEmpty()) {
                    // Only the first page's thumbnail is tried. If that page has no thumbnail file,
                    // nothing is decoded, even when later pages have one.
                    mangaPages.firstOrNull()?.thumbnailPath?.let { path ->
                        thumbnail = BitmapFactory.decodeFile(path)
                    }
                }
            }
        } else {
            withContext(Dispatchers.IO) {
                count = project.manga.size


                if (count > 0) {
                    // Unlike the standalone path, this picks the first page that has a thumbnail.
                    // For pages [no thumbnail, thumbnail], the second page's image is shown and
                    // the count reads 2.
                    project.manga.mapNotNull { it.thumbnailPath }.firstOrNull()?.let { path ->
                        thumbnail = BitmapFactory.decodeFile(path)
                    }
                }
            }
        }
    }

    Card(
        modifier = modifier.clickable { openProject(project) }, shape = RoundedCornerShape(8.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .clipToBounds()
        ) {
            // This reserved id turns the card into a create tile, with no thumbnail, badge or
            // title bar. Tapping it still calls openProject with this project.
            if (project.id == "add-new-project") {

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .aspectRatio(9 / 16f), verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painterResource(R.drawable.new_project),
                        contentDescription = "Add New",
                        modifier = Modifier
                            .width(50.dp)
                            .height(50.dp),
                        colorFilter = androidx.compose.ui.graphics.ColorFilter.tint(Color.Black)
                    )

                    Spacer(Modifier.height(8.dp))

                    Text(
                        text = R.string.create_new_project.resString(),
                        color = Color.Black, textAlign = TextAlign.Center
                    )
                }

            } else {
                // The thumbnail and the placeholder share the 9:16 ratio, so tiles line up in the
                // grid whether or not an image loaded.
                ThumbnailOrPlaceholder(thumbnail, "Project Thumbnail")


                // The delete controls need both a non-standalone id and a callback. A caller that
                // passes null for onDelete hides them for any project.
                if (project.id != NON_PROJECT_ID && onDelete != null) {
                    TriangleBadgeBox(
                        modifier = Modifier
                            .size(200.dp)
                            .align(Alignment.TopEnd),
                        badgeColor = Color.Red,
                        triangleSize = 70.dp
                    ) {
                        // Rotated 45 degrees. This icon is only decoration: it has no click
                        // handler and no content description.
                        Icon(
                            imageVector = Icons.Default.Delete,

                            tint = Color.White,
                            contentDescription = null,

                            modifier = Modifier.rotate(45f)
                        )
                    }
                    // onDelete is known to be non-null here. The IconButton layered at the top end
                    // is the actual tap target, and it passes this card's project to the callback.
                    onDelete.let { delete ->
                        IconButton(
                            onClick = { delete(project) },
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(0.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Clear,
                                tint = Color.White,
                                contentDescription = null,
                            )
                        }
                    }
                }

                // A 70dp semi-transparent black bar is drawn over the bottom of the image. For
                // example, a title "Standalone Pages" with 3 pages reads "Standalone Pages (3)".
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .background(Color.Black.copy(alpha = 0.7f))
                        .fillMaxWidth()
                        .height(70.dp)
                        .padding(16.dp)
                ) {
                    // When the title is null the dark bar is still drawn but stays empty.
                    project.title?.let { title ->
                        Text(
                            text = "$title (${count})",
                            maxLines = 2,
                            style = TextStyle(
                                color = Color.White,
                                fontSize = 10.sp,
                                fontFamily = FontManager.comicSans, textAlign = TextAlign.Center,
                            ),
                            modifier = Modifier.align(Alignment.Center)
                        )
                    }
                }
            }
        }

    }
}

/**
 * A 9:16 thumbnail, or a "No Preview" box of the same size while there is none.
 */
@Composable
internal fun ThumbnailOrPlaceholder(thumbnail: Bitmap?, contentDescription: String) {
    if (thumbnail != null) {
        Image(
            bitmap = thumbnail.asImageBitmap(),
            contentDescription = contentDescription,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(9 / 16f),
        )
    } else {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(9 / 16f)
                .background(MaterialTheme.colorScheme.secondaryContainer),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "No Preview",
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
        }
    }
}
