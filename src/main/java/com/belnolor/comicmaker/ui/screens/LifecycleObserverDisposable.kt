package com.belnolor.comicmaker.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * A simple wrapper around LifecycleOwner.removeObserver
 */
class LifecycleObserverDisposable(
    // The lifecycle owner whose lifecycle is being observed.
    private val lifecycleOwner: LifecycleOwner,

    // The observer attached to the lifecycle.
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, so the observer is
     * removed then and the lifecycle stops calling it.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
