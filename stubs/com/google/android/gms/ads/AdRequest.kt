// Stand-in for AdMob's AdRequest (not served here): carries nothing, since no ad is requested
// from anywhere.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
