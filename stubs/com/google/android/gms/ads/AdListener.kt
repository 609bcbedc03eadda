// Stand-in for AdMob's AdListener (not served here): the stand-in calls onAdLoaded once its
// placeholder is shown; nothing else is ever reported.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(error: LoadAdError) {}

    open fun onAdClicked() {}

    open fun onAdImpression() {}
}
