// Part of the AdMob stand-in (AdMob is not served here): the plain box every stand-in ad shows,
// and the main-thread handler the stand-in ads answer on.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView

internal object AdPlaceholder {
    const val BACKGROUND: Int = 0xFFB0BEC5.toInt()
    const val TEXT_COLOR: Int = Color.DKGRAY

    /** A new handler on the main looper (none is cached: under tests the main looper may change). */
    val mainHandler: Handler
        get() = Handler(Looper.getMainLooper())

    /** A solid box with the word "Ad" in its middle. */
    fun view(context: Context): TextView = TextView(context).apply {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(TEXT_COLOR)
        setTypeface(typeface, Typeface.BOLD)
        setBackgroundColor(BACKGROUND)
    }

    fun dpToPx(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
