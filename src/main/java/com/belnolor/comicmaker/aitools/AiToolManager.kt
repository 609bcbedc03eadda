/*
 * Gives access to three image tools, background removal, cartoon filter and art style transfer,
 * and reports which ones can be used. Each tool is built on first access, and only on devices that
 * report the arm64-v8a ABI. If construction throws, the error is logged and the tool stays null.
 */
package com.belnolor.comicmaker.aitools

import android.content.Context
import android.os.Build
import android.util.Log

class AiToolManager(private val context: Context) {
    companion object {
        private const val TAG = "AiToolManager"
        /**
         * Reads only the ABI list the device reports, so it can be called before any tool is
         * built.
         */
        fun isArm64Supported(): Boolean {
            return Build.SUPPORTED_ABIS.contains("arm64-v8a")
        }
    }

    /**
     * A lazy result is computed once and cached, including null. A failed start therefore stays
     * null for this manager and is not retried.
     */
    val bgRemover: BackgroundRemoverHelper? by lazy {
        if (!isArm64Supported()) {
            return@lazy null
        }

        try {
            // The model is loaded here, so a model load failure is caught below as well.
            BackgroundRemoverHelper(context).also { it.initializeModel() }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize BackgroundRemoverHelper", e)
            null
        }
    }

    val cartoonizer: CartoonGAN? by lazy {
        if (!isArm64Supported()) {
            return@lazy null
        }

        try {
            CartoonGAN(context)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize CartoonGAN", e)
            null
        }
    }

    val artTransfer: ArtTransfer? by lazy {
        if (!isArm64Supported()) {
            return@lazy null
        }

        try {
            ArtTransfer(context)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize ArtTransfer", e)
            null
        }
    }

    fun isBgRemoverAvailable(): Boolean = bgRemover != null
    fun isCartoonizerAvailable(): Boolean = cartoonizer != null
    fun isArtTransferAvailable(): Boolean = artTransfer != null
    /**
     * Checks only the ABI and reads none of the lazy tools, so calling it never starts any model
     * loading.
     */
    fun isAnyToolAvailable(): Boolean = isArm64Supported()
}
