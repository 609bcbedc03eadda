package com.belnolor.comicmaker

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Offers a saved page image to any app that takes images. */
internal fun shareImage(context: Context, uri: Uri) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/*"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Share your Comic"))
}
