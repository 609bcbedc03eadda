// Stand-in for AdMob's OnPaidEventListener (not served here): kept by the ads but never called,
// since stand-in ads earn nothing.
package com.google.android.gms.ads

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}
