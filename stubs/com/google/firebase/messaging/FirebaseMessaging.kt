// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (not served here): `token` completes
// with an id made once per install (a random UUID) and kept in the app's SharedPreferences. It
// needs the app's Context, so it completes once FirebaseApp knows one.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import java.util.UUID
import kotlin.concurrent.thread

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() {
            val source = TaskCompletionSource<String>()
            FirebaseApp.whenInitialized { context ->
                thread(isDaemon = true, name = "FirebaseMessaging-token") {
                    try {
                        source.setResult(installId(context))
                    } catch (e: Exception) {
                        source.setException(e)
                    }
                }
            }
            return source.task
        }

    private fun installId(context: Context): String = synchronized(this) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_TOKEN, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_TOKEN, it).commit()
        }
    }

    companion object {
        private const val PREFS = "com.google.firebase.messaging"
        private const val KEY_TOKEN = "token"
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
