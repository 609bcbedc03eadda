/*
 * Fetches remote assets named by Firebase Remote Config values: banner images cached under the
 * app's files directory, a list of recommended layouts, and layout template files. For banners,
 * the config's "banner" JSON is compared by rev with the JSON saved on the last download, and then
 * either a random cached file is decoded or all URLs are downloaded again. For templates, a
 * numeric config version is compared with a saved one, and the listed files are then written into
 * the layouts directory. Banner JSON and the template version live in two separate preference
 * files.
 */
package com.belnolor.comicmaker.remote

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import androidx.core.content.edit

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlin.io.writeText
import kotlin.io.deleteRecursively
import kotlin.io.use
import kotlin.text.isBlank

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class RemoteAssetsHelper(val context: Context) {

    companion object {
        private const val PREF_BANNER_INFO = "pref_banner_info"
        private const val KEY_BANNER_JSON = "key_banner_json"
        private const val LOCAL_BANNER_DIR = "banner"

    }

    data class BannerData(
        val url: List<String>,
        val rev: Int
    )

    /**
     * Holds only the template version; banner state uses its own preference file inside
     * fetchBanner.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("template_pref", Context.MODE_PRIVATE)
    private val remoteConfig = FirebaseRemoteConfig.getInstance()
    private val layoutsDir = File(context.filesDir, "layouts")

    suspend fun fetchBannerWithFallback(): Bitmap? {
        var bitmap = fetchBanner()
        /**
         * Reached when the banner config is blank or unparsable, or when no banner URL yields a
         * bitmap.
         */
        if (bitmap == null) {
            // fallback to a fixed banner address
           bitmap = withContext(Dispatchers.IO) {
               return@withContext try {
                   downloadImage("https://assets.example/banner/banner.png")
               } catch (e: Exception) {
                   null
               }
           }

        }
        return bitmap
    }

    fun fetchRecommendedLayouts(): List<String> {
        val gson = Gson()
        // A blank value becomes null, which Gson turns into a null result, so the caller gets an
        // empty list.
        val json = remoteConfig.getString("recommended_layouts").takeIf { it.isNotBlank() }
        return try {
            gson.fromJson(json, RecommendedLayouts::class.java)?.recommended ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun fetchBanner(): Bitmap? = withContext(Dispatchers.IO) {
        val json = remoteConfig.getString("banner")
        if (json.isBlank()) return@withContext null

        val remoteBanner = parseBannerJson(json) ?: return@withContext null

        // 1. Check saved local banners
        val prefs = context.getSharedPreferences(PREF_BANNER_INFO, Context.MODE_PRIVATE)
        val savedJson = prefs.getString(KEY_BANNER_JSON, "{}")
        val savedBanner = savedJson?.let { parseBannerJson(it) }
        // With nothing saved, the default "{}" parses to a banner with rev 0, so it counts as
        // outdated whenever the remote rev is not 0.
        val isOutdated = savedBanner == null || savedBanner.rev != remoteBanner.rev

        val dir = File(context.filesDir, LOCAL_BANNER_DIR)
        dir.mkdirs()
        val localFiles = dir.listFiles()

        // 2. If local is available and up-to-date, pick random
        if (!isOutdated && !localFiles.isNullOrEmpty()) {
            val randomFile = localFiles.random()
            return@withContext BitmapFactory.decodeFile(randomFile.absolutePath)
        }

        // 3. Else: download new banner images
        dir.deleteRecursively()
        dir.mkdirs()

        var bitmap : Bitmap? = null
        // Files are named by list index, so a failed URL leaves a gap in the numbering; the bitmap
        // returned is the last one that downloaded.
        for ((index, url) in remoteBanner.url.withIndex()) {
            val file = File(dir, "banner_$index.png")
            val downloaded = try {
                downloadImage(url)
            } catch (e: Exception) {
                null
            }
            if (downloaded != null) {
                bitmap = downloaded
                FileOutputStream(file).use {
                    downloaded.compress(Bitmap.CompressFormat.PNG, 100, it)
                }

            }
        }

        // 4. Save the new JSON data to prefs
        prefs.edit().putString(KEY_BANNER_JSON, json).apply()

        return@withContext bitmap
    }

    private fun parseBannerJson(jsonString: String): BannerData? {
        return try {
            Gson().fromJson(jsonString, BannerData::class.java)
        } catch (e: Exception) {
            null
        }
    }

    private suspend fun downloadImage(url: String): Bitmap = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connect()
        val input = connection.inputStream
        // Any exception thrown here goes up to the callers, and both wrap this call in a try.
        val bitmap = BitmapFactory.decodeStream(input)
        input.close()
        connection.disconnect()
        return@withContext bitmap
    }

    data class RecommendedLayouts(val recommended: List<String>, val popular: List<String>)


    suspend fun checkAndUpdateTemplates() = withContext(Dispatchers.IO) {
        try {
            val remoteVersion = remoteConfig.getLong("template_layout_version")
            val savedVersion = prefs.getLong("template_layout_version", 0L)

            // Only a strictly higher remote version triggers a download, so an equal or lower
            // version leaves the local files alone.
            if (remoteVersion > savedVersion) {
                Log.d("TemplateFetcher", "New version detected: $remoteVersion")
                val indexUrl = remoteConfig.getString("template_index_url")

                val indexJson = URL(indexUrl).readText()
                val templateList = JSONObject(indexJson).getJSONArray("templates")

                layoutsDir.mkdirs()

                // An index URL ending in /data/index.json gives a base ending in /data/templates/.
                val baseUrl = indexUrl.substringBeforeLast("/") + "/templates/"

                for (i in 0 until templateList.length()) {
                    val fileName = templateList.getString(i)
                    val fileUrl = baseUrl + fileName
                    val targetFile = File(layoutsDir, fileName)
                    if (!isInsideLayoutsDir(targetFile)) {
                        Log.w("TemplateFetcher", "Skipping template with invalid name: $fileName")
                        continue
                    }
                    targetFile.writeText(URL(fileUrl).readText())
                }

                // The version is stored only after every listed file is written, so an exception
                // part way through leaves the old version and the next call retries.
                prefs.edit {
                    putLong("template_layout_version", remoteVersion)
                }
                Log.d("TemplateFetcher", "Templates updated successfully.")
            } else {
                Log.d("TemplateFetcher", "No update needed.")
            }

        } catch (e: Exception) {
            Log.e("TemplateFetcher", "Error fetching templates", e)
        }
    }

    fun getTemplateFile(name: String): File? {
        val file = File(layoutsDir, name)
        if (!isInsideLayoutsDir(file)) return null
        return if (file.exists()) file else null
    }

    /**
     * Canonical paths resolve ".." segments, so a name such as "../x" lands outside and fails. The
     * trailing separator rejects both a sibling like "layouts2" and the directory itself.
     */
    private fun isInsideLayoutsDir(file: File): Boolean {
        val basePath = layoutsDir.canonicalPath
        return file.canonicalPath.startsWith(basePath + File.separator)
    }

    fun getAllLayouts(): List<String> {
        // listFiles returns null when the directory does not exist yet, and that gives an empty
        // list here.
        return layoutsDir.listFiles()?.map { it.name } ?: emptyList()
    }
}
