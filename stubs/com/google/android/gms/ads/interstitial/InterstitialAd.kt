// Stand-in for AdMob's InterstitialAd (not served here): load gives the callback an ad on the main
// thread; show displays nothing, so the ad is dismissed at once; paid events are never sent.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdPlaceholder
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.OnPaidEventListener

class InterstitialAd private constructor(val adUnitId: String) {
    private var paidListener: OnPaidEventListener? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener) {
        paidListener = listener
    }

    fun show(activity: Activity) {
        Log.i("InterstitialAd", "Stand-in interstitial $adUnitId shown and dismissed at once")
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            AdPlaceholder.mainHandler.post { callback.onAdLoaded(InterstitialAd(adUnitId)) }
        }
    }
}
