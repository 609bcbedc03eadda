// Stand-in for AdMob's NativeAd (not served here): fixed texts and a media content that shows the
// plain "Ad" box; its paid-event listener is kept but never called.
package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.OnPaidEventListener

class NativeAd internal constructor() {
    val headline: String? = "Ad"
    val body: String? = "A stand-in ad"
    val callToAction: String? = "Open"
    val mediaContent: MediaContent? = MediaContent()

    private var paidListener: OnPaidEventListener? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener) {
        paidListener = listener
    }

    fun destroy() {
        paidListener = null
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}
