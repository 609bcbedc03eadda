/*
 * Builds an EditorViewModel from the saved-state handle in the creation extras and a repository,
 * falling back to a FileProjectRepository on the context. When an AiToolManager is supplied, its
 * three tools are copied onto the view model before it is returned.
 */
package com.belnolor.comicmaker.ui.editor

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import com.belnolor.comicmaker.aitools.AiToolManager
import com.belnolor.comicmaker.data.repository.FileProjectRepository
import com.belnolor.comicmaker.data.repository.ProjectRepository

/**
 * Factory for EditorViewModel that injects AI tool dependencies.
 */
class EditorViewModelFactory(
    private val context: Context,
    private val aiToolManager: AiToolManager? = null,
    private val repository: ProjectRepository? = null
) : ViewModelProvider.Factory {
    /**
     * modelClass is never checked: each call builds an EditorViewModel and casts it to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        val savedStateHandle = extras.createSavedStateHandle()
        
        // This local shadows the property, so a new FileProjectRepository is made on every call
        // when none was passed in.
        val repository = repository ?: FileProjectRepository(context)
        val viewModel = EditorViewModel(savedStateHandle, repository)
        
        // Inject AI tool dependencies from a provided AiToolManager; otherwise EditorActivity
        // applies those of the application's one AiToolManager while loading.
        aiToolManager?.let { manager ->
            viewModel.artTransfer = manager.artTransfer
            viewModel.bgRemover = manager.bgRemover
            viewModel.cartoonizer = manager.cartoonizer
        }
        
        @Suppress("UNCHECKED_CAST")
        return viewModel as T
    }
}
