// Stand-in for Firebase's FirebaseApp (not served here): it only keeps the application Context for
// the Firebase stand-ins. On a device Firebase gets it from a start-up provider before any
// activity; here the stand-ins given a Context pass it on (FirebaseAnalytics.getInstance, and
// MobileAds.initialize, which MainActivity calls in onCreate), and work that needs it waits until
// then. The latest application context is kept, since under tests each test has its own.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private val lock = Any()
        private var instance: FirebaseApp? = null
        private val waiting = mutableListOf<(Context) -> Unit>()

        /** Keeps [context]'s application context, replacing one kept before. */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp {
            val appContext = context.applicationContext ?: context
            val (app, ready) = synchronized(lock) {
                val app = instance?.takeIf { it.applicationContext === appContext }
                    ?: FirebaseApp(appContext).also { instance = it }
                app to waiting.toList().also { waiting.clear() }
            }
            ready.forEach { it(app.applicationContext) }
            return app
        }

        /** Runs [action] with the application context now, or as soon as one is known. */
        internal fun whenInitialized(action: (Context) -> Unit) {
            val app = synchronized(lock) {
                if (instance == null) waiting += action
                instance
            }
            if (app != null) action(app.applicationContext)
        }
    }
}
