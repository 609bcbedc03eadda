/*
 * Stores the given typeface on the activity's view model, replacing any earlier font.
 */
package com.belnolor.comicmaker

import android.graphics.Typeface

/* ---------- Helper & Extensions ---------- */

internal fun EditorActivity.applyFont(font: Typeface) {
    viewModel.font = font
}
