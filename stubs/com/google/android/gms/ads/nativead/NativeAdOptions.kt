// Stand-in for AdMob's NativeAdOptions (not served here): carries nothing.
package com.google.android.gms.ads.nativead

class NativeAdOptions private constructor() {
    class Builder {
        fun build(): NativeAdOptions = NativeAdOptions()
    }
}
