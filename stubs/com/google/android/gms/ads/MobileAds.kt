// Stand-in for AdMob's MobileAds (not served here): initialize completes at once and calls its
// listener on the main thread. It also hands the Context to the Firebase stand-ins, which on a
// device get it from a start-up provider (see FirebaseApp).
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.firebase.FirebaseApp

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        FirebaseApp.initializeApp(context)
        AdPlaceholder.mainHandler.post { listener.onInitializationComplete(InitializationStatus()) }
    }
}
