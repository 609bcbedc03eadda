/*
 * Reads a JSON manifest from the app's assets and maps it onto ModelsManifest with Gson.
 */
package com.belnolor.comicmaker.models

import android.content.Context
import com.google.gson.Gson
import java.io.InputStreamReader

object ModelManifestLoader {

    /**
     * Both streams close even if parsing throws; a missing asset makes open throw an IOException.
     */
    fun loadFromAssets(
        context: Context,
        fileName: String = "models.json"
    ): ModelsManifest =
        context.assets.open(fileName).use { inputStream ->
            InputStreamReader(inputStream).use { reader ->
                Gson().fromJson(reader, ModelsManifest::class.java)
            }
        }
}
