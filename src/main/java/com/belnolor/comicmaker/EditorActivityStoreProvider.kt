/*
 * Returns the activity's own view-model store each time it is invoked.
 */
package com.belnolor.comicmaker

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/** Penyedia viewModelStore dari ComponentActivity */
class EditorActivityStoreProvider(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    override fun invoke() = activity.viewModelStore
}
