/*
 * Hosts the comic page editor in a Compose activity and wraps it with a top bar, a share sheet, a
 * blocking progress overlay, and save and export dialogs. The screen shows a spinner until
 * loadInBackground flips a flag, then draws nothing more until the view model's state carries a
 * layout. Data flows one way: buttons and dialogs only set local flags or send EditorAction values
 * to the view model. The bar and overlay then read isSaving, isExporting and hasUnsavedChanges
 * back from its state to decide what to show. ExportSizeAndType is a stateless picker whose
 * selection lives in the caller.
 */
package com.belnolor.comicmaker

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.analytics.FirebaseAnalytics
import com.belnolor.comicmaker.aitools.AiToolManager
import com.belnolor.comicmaker.helper.resString
import com.belnolor.comicmaker.ui.compose.ShareChoice
import com.belnolor.comicmaker.ui.compose.ShareSheet
import com.belnolor.comicmaker.ui.compose.rememberTypefaceFromAsset
import com.belnolor.comicmaker.ui.editor.EditorViewModel
import com.belnolor.comicmaker.ui.editor.EditorViewModelFactory
import com.belnolor.comicmaker.ui.editor.state.EditorAction
import com.belnolor.comicmaker.ui.screens.EditorScreenWithViewModel
import com.belnolor.comicmaker.ui.theme.ComicMakerTheme

class EditorActivity : ComponentActivity() {

    /**
     * The factory is handed this activity, and viewModels keeps the same view model across
     * configuration changes, so editor state outlives a recreated activity even though the local
     * flags below do not.
     */
    internal val viewModel: EditorViewModel by viewModels { EditorViewModelFactory(this) }
    /**
     * Reading this before something assigns it throws UninitializedPropertyAccessException, as for
     * any lateinit property.
     */
    lateinit var aiToolManager: AiToolManager

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fetched once per onCreate and captured by the share callback below, so every non-gallery
        // share is logged through this same instance.
        val firebaseAnalytic = FirebaseAnalytics.getInstance(this)
        setContent {
            // Gates the whole screen on loading. It lives in plain remember, so a recreated
            // activity shows the spinner again until loadInBackground sets it.
            val loadDone = remember { mutableStateOf(false) }
            // Keyed on Unit, so it starts once when this content first enters composition and is
            // cancelled if it leaves. The state object itself is passed so the loader can flip the
            // gate.
            LaunchedEffect(Unit) {
                loadInBackground(loadDone)
            }

            if (!loadDone.value) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // Returning here skips everything below, including the typeface and event effects,
                // so fonts are applied and events collected only after loading has finished.
                return@setContent
            }

            val state = viewModel.state
            // While layout is null, nothing below is composed and the screen stays blank. The
            // editor, bars and effects appear only on a later recomposition that finds a layout.
            val layoutSnapshot = state.layout ?: return@setContent
            var showExportDialog by remember { mutableStateOf(false) }
            var showShareSheet by remember { mutableStateOf(false) }
            // Both defaults must match the option strings in ExportSizeAndType exactly, or no
            // button there is highlighted. They are plain remember, so they reset when the
            // activity is recreated.
            var selectedRes by remember { mutableStateOf("1080p") }
            var selectedFormat by remember { mutableStateOf("JPG") }
            // Written by onGloballyPositioned on every layout pass with the editor box's top edge
            // in window pixels.
            val editorTopPx = remember { mutableFloatStateOf(0f) }
            var showSaveDiaLog by remember { mutableStateOf(false) }
            val scope = rememberCoroutineScope()

            val typeface = rememberTypefaceFromAsset()

            // Khi typeface đổi hoặc load xong: áp dụng typeface
            LaunchedEffect(typeface) {
                applyFont(typeface)
            }

            // Placed after both early returns, so collection begins only once loading is done and
            // a layout exists. It runs once, since the key never changes.
            LaunchedEffect(Unit) {
                collectEditorEvents()
            }

            ComicMakerTheme {

                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = {
                                if (state.isSaving || state.isExporting) {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth(),
                                        contentAlignment = Alignment.TopStart
                                    ) {
                                        // If both flags are true at once, the save message wins.
                                        Text(if (state.isSaving) "Saving...." else "Exporting....", modifier = Modifier.align(Alignment.Center))
                                    }
                                } else {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(70.dp)
                                            .padding(8.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        // Closing with no unsaved changes leaves at once.
                                        // Otherwise the unsaved-changes dialog decides whether to
                                        // discard or save.
                                        IconButton(onClick = {
                                            if (!state.hasUnsavedChanges)
                                                finish()
                                            else
                                                showSaveDiaLog = true
                                        }) {
                                            Icon(
                                                painter = painterResource(R.drawable.close),
                                                contentDescription = resString(R.string.close),
                                                tint = Color.White
                                            )
                                        }
                                        Spacer(Modifier.weight(1f))
                                        // fillMaxHeight inside the 70dp row, less its 8dp padding,
                                        // combined with aspectRatio(1f), makes each action a
                                        // square touch target the height of the bar.
                                        Column(
                                            modifier = Modifier
                                                .fillMaxHeight()
                                                .aspectRatio(1f)
                                                .align(Alignment.CenterVertically)
                                                .clickable {
                                                    // Save goes straight to the view model with no
                                                    // confirmation, and the title bar then reflects
                                                    // isSaving while it runs.
                                                    viewModel.onAction(EditorAction.Save)
                                                },
                                            verticalArrangement = Arrangement.Center,
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                        ) {
                                            Icon(
                                                painter = painterResource(R.drawable.save),
                                                contentDescription = "",
                                                tint = Color.White
                                            )
                                            Text(
                                                resString(R.string.save),
                                                color = Color.White,
                                                fontSize = 10.sp,
                                            )
                                        }
                                        Spacer(Modifier.width(24.dp))
                                        Column(
                                            modifier = Modifier
                                                .fillMaxHeight()
                                                .aspectRatio(1f)
                                                .align(Alignment.CenterVertically)
                                                .clickable {
                                                    showShareSheet = true
                                                },
                                            verticalArrangement = Arrangement.Center,
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                        ) {
                                            Icon(
                                                painter = painterResource(R.drawable.export),
                                                contentDescription = "",
                                                tint = Color.White
                                            )
                                            Text(
                                                resString(R.string.share),
                                                color = Color.White,
                                                fontSize = 10.sp,
                                            )
                                        }
                                        Spacer(Modifier.width(40.dp))
                                    }
                                }
                            },
                        )
                    },
                    bottomBar = {
                    }
                ) { padding ->
                    if (showShareSheet) {
                        // onShare always closes the sheet after handling a choice. Dismissing by
                        // swipe or outside tap only closes it and starts no share.
                        ModalBottomSheet(onDismissRequest = { showShareSheet = false }) {
                            ShareSheet(
                                title = "Share your Comic",
                                onShare = { choice, _ ->
                                    when(choice) {
                                        // A gallery share does not export immediately. It opens
                                        // the size and type dialog, and only its OK button sends
                                        // Export, with no analytics event logged on this path.
                                        ShareChoice.GALLERY -> {
                                            showExportDialog = true
                                        }
                                        else -> {
                                            // Every other choice is logged with the layout id and
                                            // the enum name of the choice before the view model
                                            // receives Share with that same choice.
                                            val bundle = Bundle().apply {
                                                putString("layout", layoutSnapshot.id)
                                                putString("into", choice.name)
                                            }
                                            firebaseAnalytic.logEvent("share_export", bundle)
                                            viewModel.onAction(EditorAction.Share(choice))
                                        }
                                    }
                                    showShareSheet = false
                                }
                            )
                        }
                    }
                    // The Scaffold's inner padding keeps the editor below the top bar, and this
                    // box is also what reports its window position into editorTopPx.
                    Box(
                        Modifier
                            .padding(padding)
                            .fillMaxWidth()
                            .onGloballyPositioned { coords ->
                                // Y tuyệt đối của khối Editor trong cửa sổ (px)
                                editorTopPx.floatValue = coords.positionInWindow().y
                            }

                    ) {
                        EditorScreenWithViewModel(viewModel)

                    }
                    // ===== Overlay mờ khi saving/exporting =====
                    if (state.isSaving || state.isExporting) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .height(100.dp)
                                .background(Color.Black.copy(alpha = 0.5f))
                                .clickable(enabled = false) { }
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.align(Alignment.Center)
                            )
                        }
                    }
                    //Dialog save
                    if (showSaveDiaLog) {
                        // Tapping outside the dialog only closes it: the user neither leaves nor
                        // saves.
                        AlertDialog(
                            onDismissRequest = {
                                showSaveDiaLog = false
                            },
                            confirmButton = {
                                TextButton(onClick = {
                                    showSaveDiaLog = false
                                    finish()
                                }) {
                                    Text("Discard changes")
                                }
                            },
                            dismissButton = {
                                TextButton(onClick = {
                                    showSaveDiaLog = false
                                    viewModel.onAction(EditorAction.Save)
                                }) {
                                    Text("Save")
                                }
                            },
                            title = {
                                Text("Unsaved changes")
                            },
                            text = {
                                Text("Do you want to save your changes before leaving?")
                            }
                        )
                    }

                    // Dialog xuất ảnh
                    if (showExportDialog) {
                        // OK sends whatever size and format are selected at that moment. Cancel
                        // and outside taps keep the selections, so they carry over to the next
                        // time the dialog opens in this activity.
                        AlertDialog(
                            onDismissRequest = { showExportDialog = false },
                            confirmButton = {
                                TextButton(onClick = {
                                    showExportDialog = false
                                    viewModel.onAction(
                                        EditorAction.Export(
                                            selectedRes,
                                            selectedFormat
                                        )
                                    )
                                }) { Text("OK") }
                            },
                            dismissButton = {
                                TextButton(onClick = { showExportDialog = false }) {
                                    Text("Cancel")
                                }
                            },
                            title = {
                                Text("Export")
                            },
                            text = {
                                ExportSizeAndType(
                                    selectedRes, { selectedRes = it },
                                    selectedFormat, { selectedFormat = it }
                                )
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * The size and type choices of an export, shared by the page editor and the book's export to the
 * gallery.
 */
@Composable
internal fun ExportSizeAndType(
    selectedRes: String,
    onRes: (String) -> Unit,
    selectedFormat: String,
    onFormat: (String) -> Unit,
) {
    // Holds no state of its own. Each button reports its string through the callback, and
    // highlighting follows only what the caller passes back in.
    Column {
        Text("Size:")
        Row(verticalAlignment = Alignment.Top) {
            // A button is filled white with black text only when selectedRes equals its label
            // exactly. A value outside this list, such as "720p", leaves every button outlined.
            listOf("1080p", "2K", "4K").forEach { res ->
                OutlinedButton(
                    onClick = { onRes(res) },
                    colors = ButtonDefaults.outlinedButtonColors().copy(
                        containerColor = if (selectedRes == res) Color.White else Color.Transparent,
                        contentColor = if (selectedRes == res) Color.Black else Color.White
                    )
                ) {
                    Text(res)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text("Type:")
        Row(verticalAlignment = Alignment.Top) {
            // Works like the size row: tapping "PNG" calls onFormat("PNG"), and that button turns
            // white once the caller recomposes with selectedFormat set to "PNG".
            listOf("PNG", "JPG").forEach { fmt ->
                OutlinedButton(
                    onClick = { onFormat(fmt) },
                    colors = ButtonDefaults.outlinedButtonColors().copy(
                        containerColor = if (selectedFormat == fmt) Color.White else Color.Transparent,
                        contentColor = if (selectedFormat == fmt) Color.Black else Color.White
                    )
                ) {
                    Text(fmt)
                }
            }
        }
    }
}
