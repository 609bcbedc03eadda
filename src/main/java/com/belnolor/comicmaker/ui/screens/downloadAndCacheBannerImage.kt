/*
 * Sets the banner state to the given bitmap, so readers of that state see it.
 */
package com.belnolor.comicmaker.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

private fun downloadAndCacheBannerImage(
    banner: Bitmap,
    bannerImage: MutableState<Bitmap?>,
) {
    bannerImage.value = banner
}
