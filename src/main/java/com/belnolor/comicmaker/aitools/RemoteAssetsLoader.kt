/*
 * Downloads the model files listed in a bundled JSON manifest into app-private storage, checks
 * each against its MD5, and compiles them with LiteRT for a chosen accelerator. The manifest and
 * model directory are created lazily on first use. The public entry points look a model up by id
 * and then go through ensureModelReady. That method downloads only when the file is missing or its
 * checksum sidecar differs, and it records the checksum only after a match.
 */
package com.belnolor.comicmaker.aitools

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.ai.edge.litert.Accelerator
import com.google.ai.edge.litert.CompiledModel
import com.google.gson.Gson
import com.belnolor.comicmaker.models.ModelInfo
import com.belnolor.comicmaker.models.ModelsManifest
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.buffer
import okio.sink

class RemoteAssetsLoader(val context: Context) {

    private val gson = Gson()
    private val client = OkHttpClient()

    /**
     * Null when the JSON fails to parse, so every id lookup then misses.
     */
    private val manifest: ModelsManifest? by lazy {
        loadManifest(context)
    }

    private val modelDir: File by lazy {
        File(context.filesDir, "models").apply {
            mkdirs() // tạo nếu chưa có
        }
    }

    /**
     * Models are prepared one at a time in manifest order, and the flag goes true and back to
     * false for each one.
     */
    suspend fun prepareAssets(): Unit = withContext(Dispatchers.IO) {
        manifest?.models?.forEach { model ->
            isDownloadingAssets.postValue(true)
            ensureModelReady(model)
            isDownloadingAssets.postValue(false)
        }
    }

    /**
     * Gives null for an unknown id, otherwise Unit after the attempt; download failures are only
     * logged.
     */
    suspend fun downloadModel(id: String) = withContext(Dispatchers.IO) {
        val model = manifest?.models?.find { it.id == id } ?: return@withContext null
        isDownloadingAssets.postValue(true)
        ensureModelReady(model)
        isDownloadingAssets.postValue(false)
    }

    /**
     * Reads the sidecar instead of hashing the model, so the cost does not grow with model size;
     * the sidecar exists only after a verified download.
     */
    fun isModelReady(id: String): Boolean {
        val model = manifest?.models?.find { it.id == id } ?: return false
        val file = File(modelDir, model.file)
        val md5File = File(modelDir, "${model.id}.md5")
        return file.exists() && md5File.exists() && md5File.readText().trim() == model.md5
    }

    /**
     * Returns null when the file is still missing after the attempt, for example after a failed
     * download or a mismatch deleted it.
     */
    suspend fun getModel(id: String, accel: Accelerator): CompiledModel? {
        val model = manifest?.models?.find { it.id == id } ?: return null
        ensureModelReady(model)
        val file = File(modelDir, model.file)
        return if (file.exists()) {
            compileModel(file.absolutePath, accel)
        } else {
            null
        }
    }

    /**
     * Skips the readiness step, so it compiles whatever file is present, verified or not.
     */
    fun getModelNotSuspended(id: String, accel: Accelerator): CompiledModel? {
        val model = manifest?.models?.find { it.id == id } ?: return null
        val file = File(modelDir, model.file)
        return if (file.exists()) {
            compileModel(file.absolutePath, accel)
        } else {
            null
        }
    }

    /**
     * Written from IO threads, so callers use postValue rather than setValue.
     */
    var isDownloadingAssets: MutableLiveData<Boolean> = MutableLiveData(false);

    private suspend fun ensureModelReady(model: ModelInfo) {
        val outFile = File(modelDir, model.file)
        val md5File = File(modelDir, "${model.id}.md5")
        val cachedMd5 = if (md5File.exists()) md5File.readText().trim() else null

        // For example, an existing file whose sidecar says "abc" while the manifest says "abd" is
        // downloaded again.
        if (!outFile.exists() || cachedMd5 != model.md5) {
            Log.e("RemoteAssetsLoader", "Downloading ${model.id} from ${model.url}")
            val success = downloadModel(model.url, outFile)
            if (!success) {
                Log.e("RemoteAssetsLoader", "Failed to download ${model.id}")
                return
            }

            if (outFile.exists()) {
                val md5 = calculateMd5(outFile)
                if (md5 == model.md5) {
                    // Because the sidecar is written only on a match, isModelReady reports true
                    // only for checked files.
                    md5File.writeText(md5)
                    Log.e("RemoteAssetsLoader", "${model.id} ready ✓")
                } else {
                    // Removing both files makes the next call start a fresh download.
                    outFile.delete()
                    md5File.delete()
                    Log.e("RemoteAssetsLoader", "MD5 mismatch for ${model.id}")
                }
            }
        }
    }

    private fun downloadModel(url: String, outFile: File): Boolean {
        val request = Request.Builder().url(url).get().build()
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e("RemoteAssetsLoader", "Failed to download: $url (${response.code})")
                    // This returns from the whole method through the inline use, which still
                    // closes the response.
                    return false
                }
                val body = response.body ?: return false
                outFile.sink().buffer().use { sink ->
                    body.source().use { source ->
                        sink.writeAll(source)
                    }
                }
                true
            }
        } catch (e: Exception) {
            // A partial file is deleted so a later check cannot mistake it for a finished
            // download.
            Log.e("RemoteAssetsLoader", "IOException during download, possibly incomplete: ${e.message}")
            if (outFile.exists()) {
                outFile.delete()
            }
            false
        }
    }

    private fun calculateMd5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { fis ->
            val buffer = ByteArray(4096)
            var read: Int
            // Each pass feeds only the bytes actually read, and the loop stops when read returns
            // -1 at end of stream.
            while (fis.read(buffer).also { read = it } != -1) {
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 32 characters that are compared
        // case-sensitively with the manifest value.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun loadManifest(context: Context): ModelsManifest? {
        return context.assets.open("models.json").bufferedReader().use { buffered ->
            val json = buffered.readText()
            try {
                gson.fromJson(json, ModelsManifest::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }

    private fun compileModel(filePath: String, accel: Accelerator): CompiledModel? {
        return try {
            // Compile errors give null instead of propagating to the caller.
            CompiledModel.create(filePath, CompiledModel.Options(accel))
        } catch (e: Exception) {
            null
        }
    }
}
