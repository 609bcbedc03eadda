package com.belnolor.comicmaker.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Removes the observer when the effect leaves composition or restarts, so the lifecycle stops
 * calling it.
 */
class LifecycleObserverDisposable(
    // The lifecycle owner whose lifecycle is being observed.
    private val lifecycleOwner: LifecycleOwner,

    // The observer attached to the lifecycle.
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
