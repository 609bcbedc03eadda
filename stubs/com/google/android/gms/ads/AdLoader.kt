// Stand-in for AdMob's AdLoader (not served here): loading gives the native-ad listener a stand-in
// NativeAd on the main thread, then calls the AdListener's onAdLoaded.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdLoader private constructor(
    private val adUnitId: String,
    private val nativeAdListener: NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?,
) {
    /**
     * Every load succeeds here and the request is ignored, unlike AdMob, which fetches an ad over
     * the network and can call onAdFailedToLoad.
     */
    fun loadAd(request: AdRequest) {
        AdPlaceholder.mainHandler.post {
            nativeAdListener?.onNativeAdLoaded(NativeAd())
            adListener?.onAdLoaded()
        }
    }

    class Builder(private val context: Context, private val adUnitId: String) {
        private var nativeAdListener: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener): Builder = apply {
            nativeAdListener = listener
        }

        fun withAdListener(listener: AdListener): Builder = apply {
            adListener = listener
        }

        fun withNativeAdOptions(options: NativeAdOptions): Builder = this

        fun build(): AdLoader = AdLoader(adUnitId, nativeAdListener, adListener)
    }
}
