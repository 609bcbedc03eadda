// Stand-in for AdMob's AdSize (not served here): a banner's size in dp; an anchored adaptive
// banner is the width asked for and 50 dp tall.
package com.google.android.gms.ads

import android.content.Context

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER: AdSize = AdSize(320, 50)

        @JvmField
        val FULL_BANNER: AdSize = AdSize(468, 60)

        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize = AdSize(width, 50)
    }
}
