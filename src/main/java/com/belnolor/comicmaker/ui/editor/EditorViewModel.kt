/*
 * Holds the comic page being edited and applies every edit to it. Callers first load a project and
 * layout with one of the initialize overloads, then send user input through onAction, which hands
 * each action to a private handler that replaces the whole EditorState with a modified copy. Image
 * tools run on the IO dispatcher through helpers assigned from outside and write their results
 * back on the main thread. Save, export and share need the repository, layout and font to be set.
 * One-off messages travel through a buffered channel, and getCurrentProjectData folds the edited
 * state back into the loaded project record.
 */
package com.belnolor.comicmaker.ui.editor

import android.graphics.Bitmap
import android.graphics.Typeface
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belnolor.comicmaker.aitools.ArtTransfer
import com.belnolor.comicmaker.aitools.BackgroundRemoverHelper
import com.belnolor.comicmaker.aitools.CartoonGAN
import com.belnolor.comicmaker.data.repository.ProjectRepository
import com.belnolor.comicmaker.models.CalloutModel
import com.belnolor.comicmaker.models.ImageDrawParam
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.models.MangaProjectData
import com.belnolor.comicmaker.models.TextModel
import com.belnolor.comicmaker.ui.compose.ShareChoice
import com.belnolor.comicmaker.ui.editor.state.EditorAction
import com.belnolor.comicmaker.ui.editor.state.EditorEvent
import com.belnolor.comicmaker.ui.editor.state.EditorState
import com.belnolor.comicmaker.ui.screens.canvases.SFX
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for Editor Canvas Screen
 * 
 * State is held in a Compose MutableState.
 */
class EditorViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val repository: ProjectRepository? = null
) : ViewModel() {

    companion object {
        private const val TAG = "EditorViewModel"
    }

    /**
     * Compose MutableState backing the public state property, so composables that read state
     * recompose whenever a handler assigns a new copy.
     */
    private val stateHolder = mutableStateOf(EditorState())
    var state: EditorState
    internal set(value) { stateHolder.value = value }
        get() = stateHolder.value

    /**
     * BUFFERED lets send return without waiting for a collector until the buffer fills, after
     * which send suspends; this is why every send happens inside a coroutine.
     */
    internal val _events = Channel<EditorEvent>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each event to one collector only, so a toast or error is consumed once
     * rather than replayed to every observer.
     */
    val events: Flow<EditorEvent> = _events.receiveAsFlow()

    /**
     * Loaded project record; it stays null until initialize runs, which makes save and
     * getCurrentProjectData bail out or return null.
     */
    internal var projectData: MangaProjectData? = null
    
    /**
     * Optional tool helpers and font assigned by the caller; any that are left null make the
     * matching action return without doing anything.
     */
    var artTransfer: ArtTransfer? = null
    var bgRemover: BackgroundRemoverHelper? = null
    var cartoonizer: CartoonGAN? = null
    var font: Typeface? = null
    
    // Cache for processed images (panel -> (original, processed))
    private val processedCache = mutableMapOf<Int, Pair<Any, Bitmap>>()

    /**
     * Flags copied from the init data and kept alongside the loaded project.
     */
    private var isNewPage = false
    private var isNewProject = false

    /**
     * Loads everything from a prepared bundle, including its own aspect ratio and page index. It
     * does not reset hasUnsavedChanges or the selection.
     */
    fun initialize(initData: EditorIntentHandler.EditorInitData) {
        projectData = initData.projectData
        isNewPage = initData.isNewPage
        isNewProject = initData.isNewProject
        
        state = state.copy(
            layout = initData.layout,
            aspectRatio = initData.aspectRatio,
            pageColor = Color(initData.projectData.backgroundColor),
            images = initData.initialImages,
            imagesPop = initData.initialImagesPop,
            imageTransforms = initData.projectData.transforms,
            imageDrawParams = initData.projectData.imageDrawParams,
            sfxData = initData.projectData.sfx,
            callouts = initData.projectData.callouts,
            texts = initData.projectData.texts,
            bookProjectData = initData.bookProjectData,
            currentPageIndex = initData.currentPageIndex
        )
    }

    /**
     * Direct overload: the aspect ratio of a book project, when one is given, overrides the page's
     * own ratio, and the page index always starts at 0.
     */
    fun initialize(
        layout: MangaLayout,
        projectData: MangaProjectData,
        bookProjectData: MangaBookProjectData? = null,
        initialImages: Map<Int, Bitmap> = emptyMap(),
        initialImagesPop: Map<Int, Bitmap> = emptyMap(),
        isNewPage: Boolean = false,
        isNewProject: Boolean = false
    ) {
        this.projectData = projectData
        this.isNewPage = isNewPage
        this.isNewProject = isNewProject
        
        state = state.copy(
            layout = layout,
            aspectRatio = bookProjectData?.aspectRatio ?: projectData.aspectRatio,
            pageColor = Color(projectData.backgroundColor),
            images = initialImages,
            imagesPop = initialImagesPop,
            imageTransforms = projectData.transforms,
            imageDrawParams = projectData.imageDrawParams,
            sfxData = projectData.sfx,
            callouts = projectData.callouts,
            texts = projectData.texts,
            bookProjectData = bookProjectData,
            currentPageIndex = 0
        )
    }

    /**
     * Single entry point for the UI; each case forwards the action's fields unchanged to the
     * handler of the same name.
     */
    fun onAction(action: EditorAction) {
        when (action) {
            is EditorAction.SelectPanel -> selectPanel(action.index)
            is EditorAction.SelectCallout -> selectCallout(action.id)
            is EditorAction.SelectText -> selectText(action.id)
            is EditorAction.SetImage -> setImage(action.panel, action.bitmap)
            is EditorAction.RemoveImage -> removeImage(action.panel)
            is EditorAction.UpdateTransform -> updateTransform(action.panel, action.scale, action.offsetX, action.offsetY)
            is EditorAction.UpdateImageDrawParam -> updateImageDrawParam(action.panel, action.params)
            is EditorAction.ApplyArtTransfer -> applyArtTransfer(action.panel, action.style)
            is EditorAction.RemoveBackground -> removeBackground(action.panel)
            is EditorAction.PopImage -> popImage(
                action.panel, 
                action.depth, 
                action.smooth, 
                action.threshold,
                action.outline
            )
            is EditorAction.SetImagePop -> setImagePop(action.panel, action.bitmap)
            is EditorAction.AddCallout -> addCallout(action.panel, action.callout)
            is EditorAction.UpdateCallout -> updateCallout(action.id, action.update)
            is EditorAction.DeleteCallout -> deleteCallout(action.id)
            is EditorAction.AddText -> addText(action.text)
            is EditorAction.UpdateText -> updateText(action.text)
            is EditorAction.DeleteText -> deleteText(action.id)
            is EditorAction.SetSFX -> setSFX(action.panel, action.sfx)
            is EditorAction.DeleteSFX -> deleteSFX(action.panel)
            is EditorAction.SetPageColor -> setPageColor(action.color)
            is EditorAction.UpdateAspectRatio -> updateAspectRatio(action.ratio)
            is EditorAction.UpdateCanvasSize -> updateCanvasSize(action.size)
            // Save is matched by equality, not with is, because it is a single object with no
            // fields.
            EditorAction.Save -> save()
            is EditorAction.Export -> export(action.size, action.format)
            is EditorAction.Share -> share(action.option)
        }
    }

    /**
     * The three select handlers keep selection exclusive: choosing a panel, callout or text clears
     * the other two, and passing null clears everything.
     */
    private fun selectPanel(index: Int?) {
        state = state.copy(
            selectedPanel = index,
            selectedCalloutId = null,
            selectedTextId = null
        )
    }

    private fun selectCallout(id: String?) {
        state = state.copy(
            selectedCalloutId = id,
            selectedPanel = null,
            selectedTextId = null
        )
    }

    private fun selectText(id: String?) {
        state = state.copy(
            selectedTextId = id,
            selectedPanel = null,
            selectedCalloutId = null
        )
    }

    /**
     * Putting in a new picture resets its transform to scale 1 with offsets 0,0 and gives it
     * default draw params. Any popped version is dropped because it was built from the previous
     * bitmap.
     */
    private fun setImage(panel: Int, bitmap: Bitmap) {
        state = state.copy(
            images = state.images + (panel to bitmap),
            imagesPop = state.imagesPop - panel,
            imageTransforms = state.imageTransforms + (panel to Triple(1f, 0f, 0f)),
            imageDrawParams = state.imageDrawParams + (panel to ImageDrawParam()),
            hasUnsavedChanges = true
        )
        // Clears any cached processed result for this panel so it is not paired with the new
        // bitmap.
        processedCache.remove(panel)
    }

    /**
     * Removes every per-panel entry for the image; map minus on a missing key leaves the map as it
     * is, so removing an empty panel only sets the unsaved flag.
     */
    private fun removeImage(panel: Int) {
        state = state.copy(
            images = state.images - panel,
            imagesPop = state.imagesPop - panel,
            imageTransforms = state.imageTransforms - panel,
            imageDrawParams = state.imageDrawParams - panel,
            hasUnsavedChanges = true
        )
        processedCache.remove(panel)
    }

    /**
     * The transform is stored as Triple(scale, offsetX, offsetY), the same shape that setImage
     * writes as (1f, 0f, 0f).
     */
    private fun updateTransform(panel: Int, scale: Float, offsetX: Float, offsetY: Float) {
        state = state.copy(
            imageTransforms = state.imageTransforms + 
                (panel to Triple(scale, offsetX, offsetY)),
            hasUnsavedChanges = true
        )
    }

    private fun updateImageDrawParam(panel: Int, params: ImageDrawParam) {
        state = state.copy(
            imageDrawParams = state.imageDrawParams + (panel to params),
            hasUnsavedChanges = true
        )
    }

    /**
     * Only the popped layer is replaced; the base image in images stays as it is.
     */
    private fun setImagePop(panel: Int, bitmap: Bitmap) {
        state = state.copy(
            imagesPop = state.imagesPop + (panel to bitmap),
            hasUnsavedChanges = true
        )
    }

    /**
     * Marks isLoading, runs the style transfer off the main thread, then on the main thread either
     * replaces the panel's image or records an error.
     */
    private fun applyArtTransfer(panel: Int, style: String) {
        // Returns silently when the helper is unset or the panel has no image. isLoading is not
        // touched in that case.
        val transfer = artTransfer ?: return
        val image = state.images[panel] ?: return
        
        state = state.copy(isLoading = true)
        
        // The panel index and bitmap are captured before launch, so the result is stored under
        // that panel whatever the panel holds when the job finishes.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = transfer.transfer(image, style)
                
                withContext(Dispatchers.Main) {
                    if (result != null) {
                        state = state.copy(
                            images = state.images + (panel to result),
                            isLoading = false,
                            hasUnsavedChanges = true
                        )
                        // Sent while still on the main context, right after the state write that
                        // clears isLoading.
                        _events.send(EditorEvent.ShowToast("Art transfer applied ✓"))
                    } else {
                        state = state.copy(
                            isLoading = false,
                            error = "Art transfer failed"
                        )
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    state = state.copy(
                        isLoading = false,
                        error = "Art transfer error: ${e.message}"
                    )
                }
                // An exception sets state.error and also emits an Error event, whereas a null
                // result sets only state.error.
                _events.send(EditorEvent.Error("Art transfer failed: ${e.message}"))
            }
        }
    }

    /**
     * Same shape as applyArtTransfer: without a remover or an image for the panel it returns
     * before isLoading is set.
     */
    private fun removeBackground(panel: Int) {
        val remover = bgRemover ?: return
        val image = state.images[panel] ?: return
        
        state = state.copy(isLoading = true)
        
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The response wraps a nullable result, and a null result counts as failure rather
                // than an exception.
                val response = remover.removeBackground(image)
                
                withContext(Dispatchers.Main) {
                    if (response.result != null) {
                        state = state.copy(
                            images = state.images + 
                                (panel to response.result),
                            isLoading = false,
                            hasUnsavedChanges = true
                        )
                        _events.send(EditorEvent.ShowToast("Background removed ✓"))
                    } else {
                        state = state.copy(
                            isLoading = false,
                            error = "Background removal failed"
                        )
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    state = state.copy(
                        isLoading = false,
                        error = "Background removal error: ${e.message}"
                    )
                }
                _events.send(EditorEvent.Error("Background removal failed: ${e.message}"))
            }
        }
    }

    /**
     * Builds a popped-out layer from the panel's image using the given depth, smoothing, threshold
     * and outline settings. The output goes into imagesPop, so the original image in images is
     * kept.
     */
    private fun popImage(
        panel: Int,
        depth: Float,
        smooth: Float,
        threshold: Float,
        outline: Boolean
    ) {
        val remover = bgRemover ?: return
        val image = state.images[panel] ?: return
        
        state = state.copy(isLoading = true)
        
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = remover.popImage(
                    image,
                    depth = depth,
                    smooth = smooth,
                    threshold = threshold,
                    outline = outline
                )
                
                withContext(Dispatchers.Main) {
                    if (response.result != null) {
                        state = state.copy(
                            imagesPop = state.imagesPop + 
                                (panel to response.result),
                            isLoading = false,
                            hasUnsavedChanges = true
                        )
                        _events.send(EditorEvent.ShowToast("Image popped out ✓"))
                    } else {
                        state = state.copy(
                            isLoading = false,
                            error = "Image pop failed"
                        )
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    state = state.copy(
                        isLoading = false,
                        error = "Image pop error: ${e.message}"
                    )
                }
                _events.send(EditorEvent.Error("Image pop failed: ${e.message}"))
            }
        }
    }

    /**
     * Appends to the panel's list, creating the list if none exists; callout ids are not checked
     * for duplicates.
     */
    private fun addCallout(panel: Int, callout: CalloutModel) {
        val current = state.callouts[panel] ?: emptyList()
        state = state.copy(
            callouts = state.callouts + (panel to (current + callout)),
            hasUnsavedChanges = true
        )
    }

    /**
     * Walks every panel's list, so each callout with a matching id is updated wherever it sits. If
     * nothing matches, the callouts stay as they were but the page is still flagged unsaved.
     */
    private fun updateCallout(id: String, update: (CalloutModel) -> CalloutModel) {
        state = state.copy(
            callouts = state.callouts.mapValues { (_, list) ->
                list.map { if (it.id == id) update(it) else it }
            },
            hasUnsavedChanges = true
        )
    }

    /**
     * Filtering keeps each panel key even when its list ends up empty, and the selection is
     * cleared only when it pointed at the deleted id.
     */
    private fun deleteCallout(id: String) {
        state = state.copy(
            callouts = state.callouts.mapValues { (_, list) ->
                list.filter { it.id != id }
            },
            selectedCalloutId = if (state.selectedCalloutId == id) null else state.selectedCalloutId,
            hasUnsavedChanges = true
        )
    }

    /**
     * Texts are one page-wide list, not grouped per panel.
     */
    private fun addText(text: TextModel) {
        state = state.copy(
            texts = state.texts + text,
            hasUnsavedChanges = true
        )
    }

    /**
     * Replaces every entry whose id matches; an unknown id changes nothing but still sets the
     * unsaved flag.
     */
    private fun updateText(text: TextModel) {
        state = state.copy(
            texts = state.texts.map { if (it.id == text.id) text else it },
            hasUnsavedChanges = true
        )
    }

    private fun deleteText(id: String) {
        state = state.copy(
            texts = state.texts.filter { it.id != id },
            selectedTextId = if (state.selectedTextId == id) null else state.selectedTextId,
            hasUnsavedChanges = true
        )
    }

    /**
     * Each panel holds at most one SFX, so setting it again overwrites the previous one.
     */
    private fun setSFX(panel: Int, sfx: SFX) {
        state = state.copy(
            sfxData = state.sfxData + (panel to sfx),
            hasUnsavedChanges = true
        )
    }

    private fun deleteSFX(panel: Int) {
        state = state.copy(
            sfxData = state.sfxData - panel,
            hasUnsavedChanges = true
        )
    }

    private fun setPageColor(color: Color) {
        state = state.copy(
            pageColor = color,
            hasUnsavedChanges = true
        )
    }

    private fun updateAspectRatio(ratio: Float) {
        state = state.copy(
            aspectRatio = ratio,
            hasUnsavedChanges = true
        )
    }

    /**
     * Records the measured canvas size, which is not a user edit and so is not flagged unsaved.
     */
    private fun updateCanvasSize(size: IntSize) {
        // A zero size is skipped, and an unchanged size produces no new state, so repeated
        // measurements of the same size cause no recomposition.
        if (size != state.canvasSize && size != IntSize.Zero) {
            state = state.copy(canvasSize = size)
        }
    }

    /**
     * Takes local copies of the dependencies so the null checks smart-cast them and the background
     * job works with the values read here.
     */
    private fun save() {
        val repo = repository
        val currentLayout = state.layout
        val currentProjectData = projectData
        val typeface = font
        
        if (repo == null || currentLayout == null || currentProjectData == null || typeface == null) {
            Log.e(TAG, "Cannot save: missing dependencies")
            // The error is sent from a coroutine because Channel.send is a suspending call.
            viewModelScope.launch {
                _events.send(EditorEvent.Error("Cannot save: missing dependencies"))
            }
            return
        }

        // isSaving is set on the main thread before launching, so the UI shows progress before the
        // IO work starts.
        state = state.copy(isSaving = true)
        
        // saveProjectPage stores the whole page and clears the flag on success and on failure.
        viewModelScope.launch(Dispatchers.IO) {
            saveProjectPage(currentProjectData, currentLayout, repo, typeface)
        }
    }

    /**
     * The size ("1080p", "2K", "4K") and format ("PNG", "JPG") reach the export as given.
     */
    private fun export(size: String, format: String) {
        // Export needs no project record, only the repository, the current layout and the font.
        val repo = repository
        val currentLayout = state.layout

        val typeface = font
        
        if (repo == null || currentLayout == null || typeface == null) {
            Log.e(TAG, "Cannot export: missing dependencies")
            viewModelScope.launch {
                _events.send(EditorEvent.Error("Cannot export: missing dependencies"))
            }
            return
        }

        // Export and share both drive the same isExporting flag.
        state = state.copy(isExporting = true)
        
        viewModelScope.launch(Dispatchers.IO) {
            // Calls an overload of export by its five arguments, not this private two-argument
            // function.
            export(repo, currentLayout, typeface, size, format)
        }
    }

    /**
     * The page is rendered with the layout and font, then shared to the chosen option.
     */
    private fun share(option: ShareChoice) {
        // The checks match export's, and a missing dependency is reported the same way through an
        // Error event.
        val repo = repository
        val currentLayout = state.layout
        val typeface = font
        
        if (repo == null || currentLayout == null || typeface == null) {
            Log.e(TAG, "Cannot share: missing dependencies")
            viewModelScope.launch {
                _events.send(EditorEvent.Error("Cannot share: missing dependencies"))
            }
            return
        }

        state = state.copy(isExporting = true)
        
        viewModelScope.launch(Dispatchers.IO) {
            shareProjectImage(repo, currentLayout, typeface, option)
        }
    }

    /**
     * Only resets the error message; isLoading and the other flags stay as they are.
     */
    fun clearError() {
        state = state.copy(error = null)
    }

    /**
     * Returns null before initialize. Otherwise it copies the loaded record with the edited
     * layout, transforms, draw params, SFX, callouts, texts, colour and ratio, stamped with the
     * current time in milliseconds. The bitmaps in images and imagesPop are not part of the copy.
     */
    fun getCurrentProjectData(): MangaProjectData? {
        // The Compose colour is turned into an ARGB Int, the same form that initialize reads back
        // through Color(backgroundColor).
        return projectData?.copy(
            layout = state.layout,
            transforms = state.imageTransforms,
            imageDrawParams = state.imageDrawParams,
            sfx = state.sfxData,
            callouts = state.callouts,
            texts = state.texts,
            backgroundColor = state.pageColor.toArgb(),
            aspectRatio = state.aspectRatio,
            updatedAt = System.currentTimeMillis()
        )
    }

    /**
     * Reports the flag that every edit handler sets; nothing shown here clears it.
     */
    fun getHasUnsavedChanges(): Boolean = state.hasUnsavedChanges
}
