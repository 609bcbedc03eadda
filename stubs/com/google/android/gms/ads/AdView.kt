// Stand-in for AdMob's AdView (not served here): a banner slot that, once loaded, shows a solid
// box with the word "Ad" at the banner's size and tells its listener onAdLoaded.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    var adUnitId: String = ""
    var adListener: AdListener? = null

    private var size: AdSize? = null
    private var paidListener: OnPaidEventListener? = null
    private var pendingLoad: Runnable? = null
    private val mainHandler = AdPlaceholder.mainHandler

    fun setAdSize(adSize: AdSize) {
        size = adSize
    }

    /** Kept but never called: stand-in ads send no paid events. */
    fun setOnPaidEventListener(listener: OnPaidEventListener) {
        paidListener = listener
    }

    /** Shows the placeholder on the main thread, then calls onAdLoaded. */
    fun loadAd(request: AdRequest) {
        val adSize = checkNotNull(size) { "The ad size must be set before loadAd" }
        check(adUnitId.isNotEmpty()) { "The ad unit id must be set before loadAd" }
        cancelPendingLoad()
        val load = Runnable {
            pendingLoad = null
            removeAllViews()
            val width = AdPlaceholder.dpToPx(context, adSize.width)
            val height = AdPlaceholder.dpToPx(context, adSize.height)
            addView(AdPlaceholder.view(context), LayoutParams(width, height, Gravity.CENTER))
            adListener?.onAdLoaded()
        }
        pendingLoad = load
        mainHandler.post(load)
    }

    fun destroy() {
        cancelPendingLoad()
        removeAllViews()
        adListener = null
        paidListener = null
    }

    private fun cancelPendingLoad() {
        pendingLoad?.let { mainHandler.removeCallbacks(it) }
        pendingLoad = null
    }
}
