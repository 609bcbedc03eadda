// Stand-in for AdMob's LoadAdError (not served here): the stand-in ads always load, so none is
// ever made by them.
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String)
