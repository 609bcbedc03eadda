/*
 * Returns the activity's default view-model factory, reading it from the activity again each time
 * it is invoked.
 */
package com.belnolor.comicmaker

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/** Penyedia viewModelProviderFactory dari ComponentActivity */
class EditorActivityFactoryProvider(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
