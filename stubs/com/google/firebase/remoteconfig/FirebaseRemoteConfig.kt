// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (not served here): fetchAndActivate
// reads a JSON object of key -> value over HTTP, on a background thread, from the URL in the
// system property "comicmaker.remoteConfigUrl" (default: the local stub server), and activates it.
// The getters read the activated values: "" / false / 0 for a key that is absent.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class FirebaseRemoteConfig private constructor() {
    private val lock = Any()
    private var activated: Map<String, Any> = emptyMap()
    private var settings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder().build()
    private var lastFetchMillis: Long? = null

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Unit> {
        synchronized(lock) { this.settings = settings }
        return Tasks.forResult(Unit)
    }

    /**
     * Completes with true when the fetched values differ from those active before. Within the
     * minimum fetch interval of the last fetch it fetches nothing and completes with false.
     */
    fun fetchAndActivate(): Task<Boolean> {
        val source = TaskCompletionSource<Boolean>()
        thread(isDaemon = true, name = "FirebaseRemoteConfig-fetch") {
            try {
                source.setResult(fetchAndActivateNow())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    /** A JSON string as it is; a number or boolean as its text; an object or array as its JSON. */
    fun getString(key: String): String = when (val value = value(key)) {
        null -> ""
        else -> value.toString()
    }

    /** A JSON boolean; a number other than 0; a string "true", "1", "yes" or "on" (any case). */
    fun getBoolean(key: String): Boolean = when (val value = value(key)) {
        is Boolean -> value
        is Number -> value.toDouble() != 0.0
        is String -> value.trim().lowercase() in setOf("true", "1", "yes", "on")
        else -> false
    }

    /** A JSON number, or a string holding one; fractions are cut off. */
    fun getLong(key: String): Long = when (val value = value(key)) {
        is Number -> value.toLong()
        is String -> value.trim().let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() } ?: 0L
        else -> 0L
    }

    private fun value(key: String): Any? {
        val value = synchronized(lock) { activated[key] }
        return if (value == JSONObject.NULL) null else value
    }

    private fun fetchAndActivateNow(): Boolean {
        val now = System.currentTimeMillis()
        synchronized(lock) {
            val last = lastFetchMillis
            if (last != null && now - last < settings.minimumFetchIntervalInSeconds * 1000) return false
        }
        val fetched = parse(download(configUrl()))
        return synchronized(lock) {
            lastFetchMillis = now
            val changed = fetched.mapValues { it.value.toString() } != activated.mapValues { it.value.toString() }
            activated = fetched
            changed
        }
    }

    private fun download(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Remote config fetch from $url answered ${connection.responseCode}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun parse(text: String): Map<String, Any> {
        val json = JSONObject(text)
        return json.keys().asSequence().associateWith { json.get(it) }
    }

    companion object {
        const val URL_PROPERTY: String = "comicmaker.remoteConfigUrl"
        const val DEFAULT_URL: String = "http://127.0.0.1:8765/remote_config.json"
        private const val TIMEOUT_MILLIS = 10_000
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance

        private fun configUrl(): String = System.getProperty(URL_PROPERTY) ?: DEFAULT_URL
    }
}
