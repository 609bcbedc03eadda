/*
 * Supplies view-model creation extras, using the optional producer when one is given and otherwise
 * falling back to the activity's default extras.
 */
package com.belnolor.comicmaker

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/** Penyedia defaultViewModelCreationExtras dengan sumber opsional */
class EditorActivityExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke() = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
