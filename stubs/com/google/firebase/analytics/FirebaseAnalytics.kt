// Stand-in for Firebase Analytics' FirebaseAnalytics (not served here): each logged event is one
// line in android.util.Log, tag "FirebaseAnalytics": "<event> {<param>=<value>, ...}", the
// parameters sorted by name.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.FirebaseApp

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "$name ${format(params)}")
    }

    @Suppress("DEPRECATION")
    private fun format(params: Bundle?): String {
        if (params == null) return "{}"
        return params.keySet().sorted().joinToString(", ", "{", "}") { key -> "$key=${params.get(key)}" }
    }

    object Event {
        const val AD_IMPRESSION: String = "ad_impression"
    }

    object Param {
        const val CURRENCY: String = "currency"
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics {
            FirebaseApp.initializeApp(context)
            return instance
        }
    }
}
