/*
 * Builds a send intent for a JPEG or MP4 and shows a chooser, limited to one app for Instagram or
 * Facebook.
 */
package com.belnolor.comicmaker.helper

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.belnolor.comicmaker.ui.compose.ShareChoice

fun shareCreation(context: Context, uri: Uri?, shareTo: ShareChoice, isVideo: Boolean = false) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = if (isVideo) "video/mp4" else "image/jpg"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the receiving app open the content Uri.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    val packageName = when (shareTo) {
        ShareChoice.INSTAGRAM -> "com.instagram.android"
        ShareChoice.FACEBOOK -> "com.facebook.katana"
        else -> null
    }

    // Other choices leave the package unset, so any app that matches is offered.
    if (packageName != null) {
        intent.setPackage(packageName)
    }
    context.startActivity(Intent.createChooser(intent, "Share your Reel"))
}
