// Stand-in for AdMob's MediaContent (not served here): a native ad's media, which MediaView shows
// as the plain "Ad" box.
package com.google.android.gms.ads.nativead

class MediaContent internal constructor()
