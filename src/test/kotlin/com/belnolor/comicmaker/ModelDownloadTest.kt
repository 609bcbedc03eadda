/*
 * Tests the download of the model files listed in models.json from a local server into
 * filesDir/models, each checked against its MD5. The first test goes through MainActivity's start,
 * and the others call RemoteAssetsLoader directly. serve replaces any running server on port 8765.
 * serveWrongMidas serves a midas.tflite whose content differs from the listed one, so its check
 * must fail.
 */
package com.belnolor.comicmaker

import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnolor.comicmaker.aitools.RemoteAssetsLoader
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.LocalServer

/** Issue 5, job 28: assets/models.json -> model files fetched from the local server, MD5-checked. */
@RunWith(RobolectricTestRunner::class)
class ModelDownloadTest {
    private val app = ApplicationProvider.getApplicationContext<KomikusApplication>()
    /**
     * Relative path, resolved against the test's working directory.
     */
    private val served = File("stubs/server")
    private val models = File(app.filesDir, "models")
    private var server: LocalServer? = null

    // models.json names the models on 127.0.0.1:8765.
    private fun serve(root: File) {
        // Stops any earlier server first, so the port is free for the new one.
        server?.stop()
        server = LocalServer(root, 8765).apply { start() }
    }

    // A server whose midas.tflite is not the file models.json's MD5 describes.
    private fun serveWrongMidas() = serve(File(app.cacheDir, "wrong").apply {
        File(this, "models").mkdirs()
        File(this, "models/midas.tflite").writeText("input 1x8x8x3\noutput 1x8x8x1\n")
    })

    @After
    fun stopServer() {
        server?.stop()
    }

    @Test
    fun theStartDownloadsEachModelWithItsMd5() {
        serve(served)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Polls up to 300 times at 100 ms, about 30 s, idling the main looper each time, until
            // both .md5 files exist.
            for (i in 0 until 300) {
                if (File(models, "midas.md5").exists() && File(models, "esrgan.md5").exists()) break
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        val loader = RemoteAssetsLoader(app)
        for (id in listOf("midas", "esrgan")) {
            assertTrue(File(served, "models/$id.tflite").readBytes().contentEquals(File(models, "$id.tflite").readBytes()))
            assertTrue(loader.isModelReady(id))
        }
        // The stored .md5 file holds the checksum as a hex string.
        assertEquals("ada27a3700812f060658fdab1888a41d", File(models, "midas.md5").readText())
    }

    @Test
    fun aModelWithTheWrongMd5IsDeleted() {
        serveWrongMidas()
        val loader = RemoteAssetsLoader(app)
        // The fetched file fails its check, so the loader must leave neither the model nor its
        // .md5 file behind.
        runBlocking { loader.downloadModel("midas") }
        assertFalse(File(models, "midas.tflite").exists())
        assertFalse(File(models, "midas.md5").exists())
        assertFalse(loader.isModelReady("midas"))
    }

    @Test
    fun aReadyModelIsNotFetchedAgain() {
        serve(served)
        runBlocking { RemoteAssetsLoader(app).prepareAssets() }
        // Fetched again, the file would now fail its MD5 check and be deleted.
        serveWrongMidas()
        val loader = RemoteAssetsLoader(app)
        runBlocking { loader.prepareAssets() }
        assertTrue(loader.isModelReady("midas"))
        assertTrue(File(served, "models/midas.tflite").readBytes().contentEquals(File(models, "midas.tflite").readBytes()))
    }
}
