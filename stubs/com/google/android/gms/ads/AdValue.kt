// Stand-in for AdMob's AdValue (not served here): what a paid event would carry; the stand-in
// sends no paid events.
package com.google.android.gms.ads

class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long)
