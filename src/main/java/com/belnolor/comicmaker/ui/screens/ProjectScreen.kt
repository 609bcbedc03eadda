package com.belnolor.comicmaker.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belnolor.comicmaker.EditorActivity
import com.belnolor.comicmaker.helper.deleteProject
import com.belnolor.comicmaker.helper.getMangaBookProjectWithID
import com.belnolor.comicmaker.helper.getProjectListManga
import com.belnolor.comicmaker.helper.saveBookProject
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.models.MangaProjectData
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The pages grid of a book (or, with a null book, of the standalone pages): a create-new-page tile
 * first, then the pages. A tap opens a page in the page editor, or picks it in selection (reels)
 * mode; a long press drags a book page to a new place, and the order is saved when the drag ends.
 * The pages are read again on every resume, so pages saved in the editor show up on return; the
 * book as the screen last read or changed it goes back to the caller through onBookChanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectScreen(
    mangaData: MangaBookProjectData?,
    toggleExportVideos: Boolean,
    selectedPages: (List<MangaProjectData>) -> Unit,
    onBookChanged: (MangaBookProjectData) -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val gridState = rememberLazyGridState()

    val projects = remember { mutableStateOf<List<MangaProjectData>>(emptyList()) }
    val lastSavedOrder = remember { mutableStateOf<List<String>>(emptyList()) }
    val mangaBookProjectData = remember { mutableStateOf(mangaData) }
    val draggedIndex = remember { mutableStateOf<Int?>(null) }
    val dragOffset = remember { mutableStateOf(Offset.Zero) }
    val isChanged = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    val selectedItems = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val showLayoutBottom = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf<String?>(null) }
    // Reels mode is the selection mode: taps pick pages instead of opening them.
    val isSelectionMode = toggleExportVideos

    // The book as the caller holds it (a new title, a saved id) replaces the screen's copy, and
    // what the screen changes in it (pages read again, reordered, deleted) goes back to the caller.
    LaunchedEffect(mangaData) {
        mangaBookProjectData.value = mangaData
    }
    LaunchedEffect(mangaBookProjectData.value) {
        mangaBookProjectData.value?.let { if (it != mangaData) onBookChanged(it) }
    }

    LaunchedEffect(toggleExportVideos) {
        if (!toggleExportVideos) selectedItems.value = emptySet()
    }
    LaunchedEffect(selectedItems.value, projects.value) {
        selectedPages(selectedItems.value.mapNotNull { projects.value.getOrNull(it) })
    }

    fun reloadProjects() {
        coroutineScope.launch(Dispatchers.IO) {
            // A new book that was never saved has nothing on disk yet.
            val book = mangaBookProjectData.value?.let {
                if (it.id == "add-new-project") it else getMangaBookProjectWithID(context, it.id)
            }
            if (book != null) {
                withContext(Dispatchers.Main, ReloadProjectsSetCurrent(book, mangaBookProjectData))
            }
            val pages = book?.manga ?: getProjectListManga(context)
            withContext(Dispatchers.Main, ReloadProjectsUpdate(pages, projects, lastSavedOrder))
        }
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                reloadProjects()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    val dragHandler = remember(isSelectionMode) {
        ProjectScreenDragHandler(
            isSelectionMode,
            gridState,
            draggedIndex,
            mangaBookProjectData,
            dragOffset,
            projects,
            lastSavedOrder,
            isChanged,
            coroutineScope,
            isSaving,
            context,
        )
    }

    Column(modifier = Modifier.fillMaxSize()) {
        if (isSaving.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        if (isSelectionMode) {
            Button(
                onClick = {
                    selectedItems.value = projects.value.indices
                        .filter { projects.value[it].id != "add-new-project" }.toSet()
                },
                modifier = Modifier.padding(horizontal = 12.dp),
                content = ProjectScreenSingletons.selectAllButtonContent
            )
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(120.dp),
            state = gridState,
            // Padding outside the drag handler (not content padding), so the pointer offsets and
            // the grid's item offsets share one origin.
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp)
                .pointerInput(isSelectionMode, dragHandler),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            // The grid holds still while a page is dragged.
            userScrollEnabled = draggedIndex.value == null,
        ) {
            val items = projects.value
            items(
                count = items.size,
                key = ItemKeyFunction({ _, item -> item.id }, items),
                contentType = ItemContentTypeFunction(items),
            ) { index ->
                ProjectItemContent(
                    items,
                    draggedIndex,
                    dragOffset,
                    isSelectionMode,
                    context,
                    selectedItems,
                    showLayoutBottom,
                    mangaBookProjectData,
                    showDeleteDialog,
                )(this, index)
            }
        }
    }

    showDeleteDialog.value?.let { pageId ->
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = null },
            title = ProjectScreenSingletons.deletePageText,
            text = ProjectScreenSingletons.deletePageConfirmationText,
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog.value = null
                        coroutineScope.launch {
                            val book = mangaBookProjectData.value
                            if (book != null) {
                                val updatedBook = book.copy(manga = book.manga.filter { it.id != pageId })
                                mangaBookProjectData.value =
                                    updatedBook.copy(id = saveBookProject(context, updatedBook))
                            } else {
                                withContext(Dispatchers.IO) { deleteProject(context, pageId) }
                            }
                            reloadProjects()
                        }
                    },
                    content = ProjectScreenSingletons.deletePageTextButtonContent
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteDialog.value = null },
                    content = ProjectScreenSingletons.cancelTextButtonContent
                )
            })
    }

    if (showLayoutBottom.value) {
        ModalBottomSheet(onDismissRequest = { showLayoutBottom.value = false }) {
            LayoutsScreen(onLayoutSelected = { layout ->
                showLayoutBottom.value = false
                coroutineScope.launch {
                    // A new book is saved under its real id before its first page is made, so
                    // the page lands in it.
                    val book = mangaBookProjectData.value?.let {
                        if (it.id == "add-new-project") it.copy(id = saveBookProject(context, it)) else it
                    }
                    mangaBookProjectData.value = book
                    context.launchNewPageEditor(layout, book)
                }
            })
        }
    }
}

/**
 * Opens a new page from the layout in the page editor, as the next page of the book when there is
 * one.
 */
private fun Context.launchNewPageEditor(layout: MangaLayout, book: MangaBookProjectData?) {
    val intent = Intent(this, EditorActivity::class.java)
    intent.putExtra("layout_model", Gson().toJson(layout))
    if (book != null) {
        intent.putExtra("book_id", book.id)
        intent.putExtra("current_page_index", book.manga.size)
    }
    startActivity(intent)
}
