// Stand-in for AdMob's initialization listener and status (not served here): the status holds
// nothing, since no ad network is started.
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
