/*
 * Copies the three AI tool references onto the activity's view model; any may be null, and a null
 * replaces whatever the view model held before.
 */
package com.belnolor.comicmaker

import com.belnolor.comicmaker.aitools.ArtTransfer
import com.belnolor.comicmaker.aitools.BackgroundRemoverHelper
import com.belnolor.comicmaker.aitools.CartoonGAN

/** Map semua AI tools yang sudah di-load ke ViewModel */
internal fun EditorActivity.applyAiTools(
    artTransfer: ArtTransfer?,
    bgRemover: BackgroundRemoverHelper?,
    cartoonizer: CartoonGAN?
) {
    viewModel.artTransfer = artTransfer
    viewModel.bgRemover = bgRemover
    viewModel.cartoonizer = cartoonizer
}
