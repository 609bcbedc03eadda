/*
 * Shows ads inside Compose screens and reports their clicks, impressions and paid revenue to
 * Firebase Analytics. Each ad entry point checks a Firebase Remote Config boolean and canShowAd,
 * which reads two flags from the user_activity shared preferences. If either is false, it returns
 * without making a request. The two banners and the native content ad wrap platform views through
 * AndroidView and clean them up when they leave composition. The interstitial is loaded and shown
 * straight away from an Activity. Every paid callback goes through logAdPaid, so revenue events
 * share one name and one parameter layout.
 */
package com.belnolor.comicmaker.ui.compose

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.belnolor.comicmaker.BuildConfig
import com.belnolor.comicmaker.R

/**
 * Release banner unit used by BannerFullAd, while BannerAd uses AD_BANNER_ID instead.
 */
private const val AD_BANNER_EDITOR_ID = "YOUR_BANNER_EDITOR_AD_UNIT_ID"
private const val AD_BANNER_ID = "YOUR_BANNER_AD_UNIT_ID"
/**
 * Both banner composables use this unit whenever the application id contains debug.
 */
private const val AD_BANNER_ID_DEBUG = "ca-app-pub-3940256099942544/6300978111"

private const val CONTENT_AD_ID = "YOUR_CONTENT_AD_UNIT_ID"
/**
 * Debug counterpart of CONTENT_AD_ID. The interstitial has no debug unit and always loads
 * INTERSTITIAL_ID.
 */
private const val CONTENT_AD_ID_DEBUG = "ca-app-pub-3940256099942544/2247696110"
private const val INTERSTITIAL_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID"

/**
 * Returns true only when both flags are stored as true. A missing key reads as false, so with
 * neither flag stored, no ad in this file is requested.
 */
fun Context.canShowAd(): Boolean {
    val prefs = getSharedPreferences("user_activity", Context.MODE_PRIVATE)
    val wkHome = prefs.getBoolean("wk_home", false)
    val wkEditor = prefs.getBoolean("wk_editor", false)
    return wkHome && wkEditor
}

/**
 * Fixed-size standard banner. The page argument prefixes the impression event, so page "home" logs
 * home_ad_impression. The remote flag and the preferences are read again on every recomposition
 * rather than remembered.
 */
@Composable
fun BannerAd(modifier: Modifier = Modifier, page: String) {
    //-- debug
    val isBetaVersion = BuildConfig.APPLICATION_ID.contains("debug")
    //-- firebase remote config
    val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    //-- current context
    val context = LocalContext.current
    //-- Ad banner enable
    val isBannerAdEnabled = firebaseRemoteConfig.getBoolean("is_banner_ad_enabled")
    //-- wk_home and wk_editor flags must both be set to show ad
    //-- else hide ad
    val canShowAd = context.canShowAd()
    // Returning here leaves no AndroidView in composition, so no AdView is created and no request
    // is sent.
    if (!canShowAd) return
    if (!isBannerAdEnabled) return
    // Remembered so the paid listener reuses one instance. The click and impression listeners
    // fetch it again from the factory context instead.
    val firebaseAnalytics = remember { FirebaseAnalytics.getInstance(context) }
    // The factory runs once per AndroidView instance, so the ad is requested once. The listeners
    // also keep the page value captured at creation, even if later recompositions pass a different
    // one.
    AndroidView(
        modifier = modifier,
        factory = {
            AdView(it).apply {
                adUnitId = if (isBetaVersion) AD_BANNER_ID_DEBUG else AD_BANNER_ID
                setAdSize(AdSize.BANNER)
                loadAd(
                    AdRequest.Builder()
                        .build()
                )

                // Clicks log one shared banner_ad_clicked event whatever the page, while
                // impressions carry the page name.
                adListener = object : AdListener() {
                    override fun onAdClicked() {
                        super.onAdClicked()
                        FirebaseAnalytics.getInstance(it).logEvent("banner_ad_clicked", null)
                    }

                    override fun onAdImpression() {
                        super.onAdImpression()
                        FirebaseAnalytics.getInstance(it).logEvent("${page}_ad_impression", null)
                    }
                }

                // Inside this lambda it is the AdValue, not the factory Context that the listeners
                // above use.
                setOnPaidEventListener {
                    // Revenue tracking
                    firebaseAnalytics.logAdPaid(eventName = "banner_ad_paid", adValue = it)
                }
            }
        },
        onRelease = {
            it.destroy()
        }
    )
}

/**
 * Full-width variant of BannerAd with the same gates and events. In release builds it uses the
 * editor banner unit, and it requests an adaptive size computed from the screen width in dp.
 */
@Composable
fun BannerFullAd(modifier: Modifier = Modifier, page: String) {
    //-- debug
    val isBetaVersion = BuildConfig.APPLICATION_ID.contains("debug")
    //-- firebase remote config
    val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    //-- current context
    val context = LocalContext.current
    //-- Ad banner enable
    val isBannerAdEnabled = firebaseRemoteConfig.getBoolean("is_banner_ad_enabled")
    //-- wk_home and wk_editor flags must both be set to show ad
    //-- else hide ad
    val canShowAd = context.canShowAd()
    if (!canShowAd) return
    if (!isBannerAdEnabled) return

    val firebaseAnalytics = remember { FirebaseAnalytics.getInstance(context) }
    // fillMaxWidth is appended to the caller's modifier, matching the screen-wide adaptive size
    // requested below.
    AndroidView(
        modifier = modifier.fillMaxWidth(),
        factory = {
            AdView(it).apply {
                adUnitId = if (isBetaVersion) AD_BANNER_ID_DEBUG else AD_BANNER_EDITOR_ID
                // An anchored adaptive banner as wide as the screen, so it fits any phone.
                setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(it, it.resources.configuration.screenWidthDp))
                loadAd(
                    AdRequest.Builder()
                        .build()
                )

                adListener = object : AdListener() {
                    override fun onAdClicked() {
                        super.onAdClicked()
                        FirebaseAnalytics.getInstance(it).logEvent("banner_ad_clicked", null)
                    }

                    override fun onAdImpression() {
                        super.onAdImpression()
                        FirebaseAnalytics.getInstance(it).logEvent("${page}_ad_impression", null)
                    }
                }

                setOnPaidEventListener {
                    // Revenue tracking
                    firebaseAnalytics.logAdPaid(eventName = "banner_ad_paid", adValue = it)
                }
            }
        },
        onRelease = {
            it.destroy()
        }
    )
}

// Revenue tracking
fun FirebaseAnalytics.logAdPaid(eventName: String, adValue: AdValue) {
    // Packs one paid event into a Bundle and logs it under the standard AD_IMPRESSION event. The
    // caller's eventName goes into ad_type, so banner, interstitial and content revenue can be
    // told apart.
    val params = Bundle().apply {
        putString("ad_type", eventName)
        // Micros become whole currency units with their fraction, so 2_500_000 micros logs 2.5.
        putDouble("ad_impression", adValue.valueMicros / 1_000_000.0)
        putString(FirebaseAnalytics.Param.CURRENCY, adValue.currencyCode)
        // precisionType is an Int, so its number is logged as text.
        putString("precision", adValue.precisionType.toString())
    }
    logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, params)
}

/**
 * Requests an interstitial and shows it as soon as it loads, with nothing cached, so each call
 * makes a new request. A non-Activity context, a false remote flag or a false canShowAd ends the
 * call before any request. Load failures are only logged.
 */
fun loadAndShowInterstitialAd(context: Context) {
    //-- get current activity instance
    val activity = context as? Activity ?: return

    //-- check is ad enabled
    //-- wk_home and wk_editor flags must both be set to show ad
    val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    val isInterstitialAdEnabled =
        firebaseRemoteConfig.getBoolean("is_interstitial_ad_enabled") && context.canShowAd()
    if (!isInterstitialAdEnabled) return

    val adRequest = AdRequest.Builder().build()

    // The passed context is used for loading, and the Activity cast above is used only for
    // showing.
    InterstitialAd.load(
        context,
        INTERSTITIAL_ID,
        adRequest,
        object : InterstitialAdLoadCallback() {
            // The paid listener is attached before show(activity), so it is already in place when
            // the ad is displayed.
            override fun onAdLoaded(ad: InterstitialAd) {
                // Ad was successfully loaded
                ad.setOnPaidEventListener {
                    // Revenue tracking
                    val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
                    firebaseAnalytics.logAdPaid(
                        eventName = "interstitial_ad_paid",
                        adValue = it
                    )
                }
                ad.show(activity)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                Log.e("AdMob", "Interstitial failed to load: " + error.message)
            }
        }
    )
}

/**
 * Native ad laid out as a 9:16 cell with a Sponsored label over its top-left corner. Until an ad
 * arrives, a Spacer carrying the caller's modifier holds its place. The loaded NativeAd lives in
 * remembered state, so assigning it recomposes the slot from spacer to ad.
 */
@Composable
fun ContentGridAd(modifier: Modifier = Modifier) {
    //-- debug
    val isBetaVersion = BuildConfig.APPLICATION_ID.contains("debug")
    //-- firebase remote config
    val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    //-- Content ad enable
    val isNativeAdEnabled = firebaseRemoteConfig.getBoolean("is_content_ad_enabled")
    Log.e("AdMob", "is_content_ad_enabled: $isNativeAdEnabled")
    if (!isNativeAdEnabled) {
        return
    }

    val nativeAdState = remember {
        mutableStateOf<NativeAd?>(null)
    }
    //-- current context
    val context = LocalContext.current

    //-- wk_home and wk_editor flags must both be set to show ad
    //-- else hide ad
    val canShowAd = context.canShowAd()
    if (!canShowAd) return

    val firebaseAnalytics = remember { FirebaseAnalytics.getInstance(context) }
    // Keyed on Unit, so the request runs once when the slot enters composition and the cleanup
    // runs once when it leaves.
    DisposableEffect(Unit) {
        // Flag shared by the load callback and onDispose. It lets a load that completes after
        // disposal be detected.
        var disposed = false
        val adLoader = AdLoader.Builder(
            context,
            if (isBetaVersion) CONTENT_AD_ID_DEBUG else CONTENT_AD_ID
        )
            .forNativeAd { ad: NativeAd ->
                // An ad that arrives after the slot has left composition is destroyed, not shown.
                if (disposed) return@forNativeAd ad.destroy()
                // Show the ad.
                nativeAdState.value = ad
                // Revenue tracking
                nativeAdState.value?.setOnPaidEventListener {
                    firebaseAnalytics.logAdPaid(
                        eventName = "content_ad_paid",
                        adValue = it
                    )
                }
            }
            .withAdListener(object : AdListener() {
                // A failed load leaves the state null, so the Spacer stays in place.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.e("AdMob", "NativeAd failed to load: ${error.message}")
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    firebaseAnalytics.logEvent("content_ad_clicked", null)
                }

                override fun onAdImpression() {
                    super.onAdImpression()
                    firebaseAnalytics.logEvent("content_ad_impression", null)
                }
            })
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .build()
            )
            .build()
        adLoader.loadAd(AdRequest.Builder().build())

        // The flag is set first so any later callback destroys its own ad. Then whichever ad the
        // state currently holds is destroyed.
        onDispose {
            disposed = true
            nativeAdState.value?.destroy()
        }
    }

    if (nativeAdState.value == null) {
        Spacer(modifier = modifier)
    }

    nativeAdState.value?.let { ad ->

        Box(
            contentAlignment = Alignment.TopStart,
            modifier = modifier
        ) {
            // The layout's child views are registered on the NativeAdView and filled before
            // setNativeAd, which binds the ad to the views assigned by then.
            AndroidView(
                modifier = Modifier
                    .aspectRatio(9f / 16f),
                factory = { context ->
                    val nativeAdView =
                        LayoutInflater.from(context).inflate(R.layout.native_ad_layout, null) as NativeAdView
                    nativeAdView.apply {
                        headlineView = findViewById(R.id.ad_headline)
                        mediaView = findViewById(R.id.ad_media)
                        bodyView = findViewById(R.id.ad_body)
                        callToActionView = findViewById(R.id.ad_call_to_action)
                    }.also { nativeAdView ->
                        (nativeAdView.headlineView as TextView).text = ad.headline
                        (nativeAdView.bodyView as TextView).text = ad.body
                        (nativeAdView.callToActionView as Button).text = ad.callToAction
                        // The ?. call skips media content when ad_media is not found in the
                        // layout.
                        nativeAdView.mediaView?.setMediaContent(ad.mediaContent)
                        // Called last, after every asset view has been assigned and filled with
                        // the ad's text and media.
                        nativeAdView.setNativeAd(ad)
                    }
                }
            )

            // Drawn after the AndroidView in the same Box, so this label sits on top of the ad at
            // its top-left corner.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .shadow(
                        elevation = 4.dp,
                        shape = RoundedCornerShape(
                            topStart = 12.dp,
                            bottomEnd = 12.dp
                        ),
                        clip = true
                    )
                    .background(
                        color = Color.White,
                        shape = RoundedCornerShape(
                            topStart = 12.dp,
                            bottomEnd = 12.dp
                        )
                    )
                    .padding(
                        horizontal = 8.dp,
                        vertical = 2.dp
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                // Fixed English text rather than a string resource, drawn in black on the white
                // rounded background.
                Text(
                    text = "Sponsored",
                    color = Color.Black,
                    fontSize = 10.sp
                )
            }
        }
    }


}
