// Stand-in for AdMob's AdSize (not served here): a banner's size in dp.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER: AdSize = AdSize(320, 50)

        @JvmField
        val FULL_BANNER: AdSize = AdSize(468, 60)
    }
}
