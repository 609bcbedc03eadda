/*
 * Opens a manga book project in a Compose editor and wires its top bar to reel sharing, project
 * settings, gallery export and PDF export. onCreate resolves the project once from the intent
 * extra (a sentinel id for standalone pages, a JSON file under filesDir, or a fresh default) and
 * hands it to Compose as one MutableState that ProjectScreen, the settings dialog and the exports
 * read and replace. Remembered boolean flags decide which dialog, sheet or overlay is drawn, and
 * buttons and menu items only flip those flags. Long-running work is started from the
 * composition's coroutine scope or through callbacks, and the shared isLoading flag keeps a
 * blocking overlay up until that work clears it.
 */
package com.belnolor.comicmaker

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralvitix.fontawesomecomposelib.FaIcon
import com.ralvitix.fontawesomecomposelib.FaIcons
import com.belnolor.comicmaker.helper.exportReelWithMedia3
import com.belnolor.comicmaker.helper.exportToImages
import com.belnolor.comicmaker.helper.json
import com.belnolor.comicmaker.helper.resString
import com.belnolor.comicmaker.helper.saveReelsToGallery
import com.belnolor.comicmaker.helper.shareGeneratedReel
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.models.MangaProjectData
import com.belnolor.comicmaker.ui.compose.ShareChoice
import com.belnolor.comicmaker.ui.compose.ShareSheet
import com.belnolor.comicmaker.ui.compose.rememberTypefaceFromAsset
import com.belnolor.comicmaker.ui.screens.ProjectScreen
import com.belnolor.comicmaker.ui.theme.ComicMakerTheme
import java.io.File
import kotlinx.coroutines.launch

/**
 * Single-screen editor activity; all of its UI state lives in Compose state created inside
 * setContent, so the activity itself holds no fields.
 */
class MangaEditorActivity : ComponentActivity() {
    /**
     * TopAppBar and ModalBottomSheet are marked experimental in Material3, which is why the opt-in
     * covers the whole of onCreate.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One analytics instance is captured by the gallery, PDF and reel callbacks below, and
        // each of them logs its own event name.
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        //get project id from intent
        val projectId = intent.getStringExtra("project_id")
        //load project
        var projectData: MangaBookProjectData? = null
        // A missing extra skips loading entirely and falls through to the default project below.
        if (projectId != null) {
            //load project
            if (projectId == "non-project") {
                // The "non-project" sentinel is never read from disk; it builds an in-memory book,
                // and the UI later compares against this id to hide the menu, suppress the dialogs
                // and pass null to ProjectScreen.
                projectData = MangaBookProjectData(
                    id = "non-project",
                    title = "Standalone Pages"
                )
            } else {
                // Project files are looked up by id under filesDir/manga-projects, so an id of
                // "abc" reads manga-projects/abc.json.
                val projectDataFile = File(filesDir, "manga-projects/$projectId.json")
                // An id whose file does not exist leaves projectData null, which is handled the
                // same way as a missing extra.
                if (projectDataFile.exists()) {
                    // The whole file is read into memory and decoded into the book model with the
                    // shared json configuration.
                    projectData = json.decodeFromString<MangaBookProjectData>(
                        projectDataFile.readText()
                    )
                }
            }
        }
        // Whatever path came before, a default book is substituted here, so the editor never
        // starts without a project.
        if (projectData == null) {
            projectData = MangaBookProjectData()
        }
        // A non-null val copy is taken because the mutable local cannot be smart-cast inside the
        // setContent lambda that captures it.
        val loadedProjectData: MangaBookProjectData = projectData
        enableEdgeToEdge()
        // Everything below is recreated on each onCreate; plain remember keeps state across
        // recompositions but not across activity recreation, where the project is loaded from the
        // intent again.
        setContent {
            // This single state object is the source of truth for the open book: ProjectScreen
            // writes edits into it, the settings dialog copies into it, and the save and export
            // functions receive the state object itself rather than a snapshot.
            val projectDataState = remember { mutableStateOf(loadedProjectData) }
            var menuExpanded by remember { mutableStateOf(false) }
            val projectSettingsDialogState = remember { mutableStateOf(false) }
            // The MutableState object is kept under its own name so it can be handed to
            // checkProjectTitle, while this delegate gives the composable code plain reads and
            // writes of the same value.
            var projectSettingsDialog by projectSettingsDialogState
            var toggleExportAll by remember { mutableStateOf(false) }
            val isLoadingState = remember { mutableStateOf(false) }
            // Same split as the settings flag: the state object is passed to the export functions
            // so they can hide the overlay, and the delegate is used locally.
            var isLoading by isLoadingState
            var toggleExportPdf by remember { mutableStateOf(false) }
            var toggleExportVideos by remember { mutableStateOf(false) }
            // Pages picked in reel mode arrive here from ProjectScreen; a non-empty list is what
            // makes the Share button appear.
            var mangaPageData by remember {
                mutableStateOf(emptyList<MangaProjectData>())
            }
            var showShareSheet by remember { mutableStateOf(false) }

            // Coroutines launched from this scope are tied to the composition, so a save or export
            // started here is cancelled if the composition leaves.
            val scope = rememberCoroutineScope()
            // The typeface is loaded once and passed to image, gallery and PDF rendering so every
            // export uses the same font.
            val typeface = rememberTypefaceFromAsset()
            var showGallerySavedDialog by remember { mutableStateOf(false) }


            // With the Unit key the effect runs once when the content first enters composition,
            // not on each recomposition.
            LaunchedEffect(Unit) {
                // a project without a title opens its settings first
                checkProjectTitle(projectDataState, projectSettingsDialogState)
            }


            ComicMakerTheme {
                Scaffold(topBar = {
                    TopAppBar({
                        // A book with a null title shows the localized create-new-project text
                        // instead.
                        Text(projectDataState.value.title ?: resString(R.string.create_new_project))
                    }, navigationIcon = {
                        FaIcon(
                            FaIcons.home,
                            size = 24.dp,
                            tint = Color.White,
                            modifier = Modifier
                                .padding(8.dp)
                                .size(24.dp)
                                .clickable {
                                    // The home icon only finishes this activity; it does not save,
                                    // so persisting relies on the settings dialog or on whatever
                                    // ProjectScreen's onBookChanged callers do.
                                    finish()
                                }
                        )
                    }, actions = {
                        // Permanent Share Button (only when selections exist)
                        if (mangaPageData.isNotEmpty()) {
                            // Each top-bar action is a 70dp square column, icon above a small
                            // label, centred vertically in the bar.
                            Column(
                                modifier = Modifier
                                    .height(70.dp)
                                    .aspectRatio(1f)
                                    .align(Alignment.CenterVertically)
                                    .clickable {
                                        // Opening the sheet does not start any work; export begins
                                        // only when an option in the sheet is chosen.
                                        showShareSheet = true
                                    },
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                FaIcon(
                                    FaIcons.youtube, size = 24.dp,
                                    tint = Color.White,
                                    modifier = Modifier
                                        .padding(8.dp)
                                        .size(24.dp)
                                )
                                Text(
                                    resString(R.string.share),
                                    color = Color.White,
                                    fontSize = 10.sp
                                )
                            }

                            // The 4dp spacer belongs to the Share button, so it disappears
                            // together with it when nothing is selected.
                            Spacer(Modifier.width(4.dp))
                        }
                        // Toggle Export Button (opposite color when active)
                        Column(
                            modifier = Modifier
                                .height(70.dp)
                                .aspectRatio(1f)
                                .align(Alignment.CenterVertically)
                                .clickable {
                                    // Tapping flips reel-selection mode; ProjectScreen receives
                                    // the flag and is expected to report chosen pages back through
                                    // selectedPages.
                                    toggleExportVideos = !toggleExportVideos
                                    // Emptying the list also hides the Share button, since that
                                    // button is drawn only while selections exist.
                                    if (!toggleExportVideos) { // clear selections when turning off
                                        mangaPageData = emptyList()
                                    }
                                },
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // In selection mode the icon turns into a green check box and the
                            // label reads Cancel, signalling that the next tap leaves the mode.
                            FaIcon(
                                if (toggleExportVideos) FaIcons.checkSquareRegular else FaIcons.video,
                                size = 24.dp,
                                tint = if (toggleExportVideos) Color.Green else Color.White,
                                modifier = Modifier
                                    .padding(8.dp)
                                    .size(24.dp)
                            )
                            Text(
                                text = if (toggleExportVideos) resString(R.string.cancel) else resString(R.string.create_reels),
                                color = Color.White,
                                fontSize = 10.sp
                            )
                        }

                        Spacer(Modifier.width(10.dp))
                        if (projectDataState.value.id != "non-project") {
                            // The menu button and its dropdown are drawn only for real projects,
                            // because settings and the two exports are guarded by the same id
                            // check below.
                            Column(
                                modifier = Modifier
                                    .height(70.dp)
                                    .aspectRatio(1f)
                                    .align(Alignment.CenterVertically)
                                    .clickable {
                                        // Only the expanded flag is set; the DropdownMenu below
                                        // reads it.
                                        menuExpanded = true
                                    },
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,

                                ) {
                                FaIcon(
                                    FaIcons.bars, size = 24.dp, tint = Color.White,
                                    modifier = Modifier
                                        .padding(8.dp)
                                        .size(24.dp)
                                )
                                Text(
                                    resString(R.string.menu),
                                    color = Color.White,
                                    fontSize = 10.sp
                                )
                            }
                            // The menu's open state is tied to menuExpanded. Each item
                            // closes the menu before raising its own dialog flag.
                            DropdownMenu(
                                expanded = menuExpanded,
                                onDismissRequest = { menuExpanded = false }
                            ) {
                                // Setting the flag draws the ProjectSettings dialog further down,
                                // provided the project is not the standalone one.
                                DropdownMenuItem(
                                    text = { Text("Project Settings") },
                                    onClick = {
                                        menuExpanded = false
                                        projectSettingsDialog = true
                                    }
                                )
                                // Raises the flag that draws the ExportAll dialog; the export
                                // itself starts only from that dialog's onExport.
                                DropdownMenuItem(
                                    text = { Text("Export to Gallery") },
                                    onClick = {
                                        menuExpanded = false
                                        toggleExportAll = true
                                    }
                                )
                                // Raises the flag that draws the ExportToPDF confirmation; nothing
                                // is written until onConfirm runs.
                                DropdownMenuItem(
                                    text = { Text("Export to PDF") },
                                    onClick = {
                                        menuExpanded = false
                                        toggleExportPdf = true
                                    }
                                )
                            }
                        }
                    })
                }, content = { paddingValues ->
                    Box(modifier = Modifier.padding(paddingValues)) {
                        //show project
                        ProjectScreen(
                            mangaData = if (projectDataState.value.id == "non-project") null else projectDataState.value,
                            toggleExportVideos = toggleExportVideos,
                            selectedPages = { pages -> mangaPageData = pages },
                            onBookChanged = { projectDataState.value = it })

                        // The tooltip receives the reel-mode flag and is drawn above the project
                        // screen inside the same Box.
                        ExportSelectionTooltip(toggleExportVideos)
                        // Both conditions are needed: the flag is set from the menu, and the id
                        // check repeats the menu's own guard.
                        if (projectSettingsDialog && projectDataState.value.id != "non-project") {
                            // The new settings are copied into the state first, and the save is
                            // launched afterwards. The coroutine therefore reads
                            // projectDataState.value that already holds the new title, reels and
                            // pageBackgroundScale, and a new book gets the id it is saved under.
                            ProjectSettings(
                                projectDataState.value,
                                onDismissDialog = { projectSettingsDialog = false }
                            ) { title, reels, pageBackgroundScale ->
                                projectDataState.value = projectDataState.value.copy(
                                    title = title,
                                    reels = reels,
                                    pageBackgroundScale = pageBackgroundScale
                                )
                                //store data called
                                scope.launch {
                                    // The state object, not its value, is passed so the save reads
                                    // the value current at the moment the coroutine runs.
                                    saveProject(
                                        this@MangaEditorActivity,
                                        projectDataState
                                    )
                                }
                            }
                        }
                        // The dialog is hidden and the overlay shown before the export starts. The
                        // export clears isLoadingState, which is the only place the overlay is
                        // cleared on this path.
                        if (toggleExportAll && projectDataState.value.id != "non-project") {
                            // onDismiss only lowers the flag; onExport also receives the chosen
                            // size and type, which are forwarded unchanged to the gallery export.
                            ExportAll(
                                projectDataState.value,
                                onDismiss = { toggleExportAll = false },
                                onExport = { size, type ->
                                    firebaseAnalytics.logEvent("export_to_gallery", null)
                                    toggleExportAll = false
                                    isLoading = true
                                    scope.launch {
                                        // The state objects are handed over so the export works on
                                        // the latest book and can switch the overlay off when it
                                        // finishes.
                                        exportProjectToGallery(this@MangaEditorActivity, size, type, typeface, projectDataState, isLoadingState)
                                    }
                                })
                        }
                        if (toggleExportPdf && projectDataState.value.id != "non-project") {
                            // This follows the same order as the gallery export: hide the dialog,
                            // show the overlay, then launch. exportProjectToPdf clears the overlay
                            // through isLoadingState.
                            ExportToPDF(projectDataState.value, onDismiss = {
                                toggleExportPdf = false
                            }, onConfirm = {
                                firebaseAnalytics.logEvent("export_to_pdf", null)
                                isLoading = true
                                toggleExportPdf = false
                                scope.launch {
                                    // Named arguments map this screen's values onto the PDF
                                    // exporter: the shared typeface as font, the book state as
                                    // project, and the loading state as showProgress.
                                    exportProjectToPdf(
                                        activity = this@MangaEditorActivity,
                                        font = typeface,
                                        project = projectDataState,
                                        showProgress = isLoadingState)
                                }
                            })
                        }
                    }

                })
                // Drawn after the Scaffold inside the same theme, so the translucent black layer
                // sits on top of the whole screen while any export runs.
                if (isLoading) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.5f))
                            .clickable(onClick = {
                                // Consume clicks to prevent interaction with behind-dialog content
                            })
                    ) {
                        // A spinner and a fixed message, centred on the dim layer; nothing here
                        // reports progress beyond the spinner.
                        Column(
                            modifier = Modifier.align(Alignment.Center),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator()
                            Spacer(Modifier.height(10.dp))
                            Text(
                                "Exporting... please wait", style = MaterialTheme.typography.bodyMedium.copy(
                                    color = Color.White,

                                    )
                            )
                        }
                    }
                }
                // The sheet stays composed while showShareSheet is true; dismissing it by swipe or
                // tap outside only lowers the flag.
                if (showShareSheet) {
                    ModalBottomSheet(
                        onDismissRequest = { showShareSheet = false }
                    ) {
                        // Choosing an option sets isLoading, renders the selected pages to image
                        // files with exportToImages, logs the reel event, and then builds the reel
                        // through the local exportVideo; the sheet is closed right after
                        // exportToImages is called.
                        ShareSheet(
                            title = "Share your Comic",
                            isVideo = true,
                            onShare = { option, duration ->
                                fun exportVideo(
                                    choice: ShareChoice,
                                    imagePaths: List<String>,
                                ) {
                                    // The duration chosen in the sheet (seconds) applies to each
                                    // image. Longer reels come from more selected pages, not from a
                                    // longer duration setting.
                                    exportReelWithMedia3(
                                        context = this@MangaEditorActivity,
                                        images = imagePaths,
                                        durationPerPage = duration,
                                        onReelsReady = { outputFile ->
                                            isLoading = false
                                            when (choice) {
                                                // For GALLERY the reel is saved under the project
                                                // title, or "Reels" when the title is null, and the
                                                // confirmation dialog shows only if the save
                                                // returned a non-null result.
                                                ShareChoice.GALLERY -> {
                                                    // The comparison turns the nullable return into the
                                                    // dialog flag, so a null result sets it to false and
                                                    // no dialog appears.
                                                    showGallerySavedDialog =
                                                        saveReelsToGallery(
                                                            this@MangaEditorActivity,
                                                            projectDataState.value.title
                                                                ?: "Reels",
                                                            outputFile
                                                        ) != null
                                                }

                                                else -> {
                                                    // Every other choice is passed on to
                                                    // shareGeneratedReel together with the output file,
                                                    // which decides how that target is handled.
                                                    shareGeneratedReel(
                                                        this@MangaEditorActivity,
                                                        outputFile,
                                                        choice
                                                    )
                                                }
                                            }
                                        },
                                        onError = { error ->
                                            isLoading = false
                                            Toast.makeText(
                                                this@MangaEditorActivity,
                                                "Error: $error",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    )
                                }

                                isLoading = true
                                exportToImages(this@MangaEditorActivity, mangaPageData, { imagePaths ->
                                    val bundle = Bundle().apply {
                                        // The target is the enum constant's name, so choosing the
                                        // gallery option logs "GALLERY".
                                        putString("target", option.name)
                                    }
                                    // Logged inside the image callback, so the event is recorded
                                    // only once image paths have come back from exportToImages.
                                    firebaseAnalytics.logEvent("export_reel", bundle)
                                    // The option captured from onShare is reused here, so the same
                                    // choice decides between saving and sharing after the reel is
                                    // built.
                                    exportVideo(option, imagePaths)
                                }, typeface)
                                showShareSheet = false

                            }
                        )
                    }
                }
                // Raised only by a successful gallery save of a reel; both dismissing the dialog
                // and its OK button simply lower the flag.
                if (showGallerySavedDialog)
                    AlertDialog(
                        onDismissRequest = {
                            showGallerySavedDialog = false
                        },
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    showGallerySavedDialog =
                                        false
                                },
                                content = { Text("OK") })

                        },
                        title = { Text("Saved") },
                        text = { Text("Your reel was saved to the gallery.") })

            }

        }
    }
}
