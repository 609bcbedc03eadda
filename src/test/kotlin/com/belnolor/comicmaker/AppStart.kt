package com.belnolor.comicmaker

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.graphics.createBitmap
import androidx.test.core.app.ActivityScenario
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import stubs.LocalServer

/**
 * Starts the app as its host does here: `mvn -B test -Dtest=AppStart`. MainActivity runs under
 * Robolectric on an arm64-v8a phone, with the local stubs server (stubs/server on port 8765, the
 * address remote_config.json and assets/models.json name), past the splash; the screen it then
 * shows is saved as start.png in the build folder (target/start.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        val server = LocalServer(File("stubs/server"), 8765)
        server.start()
        System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, server.url("remote_config.json"))
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.mainClock.advanceTimeBy(3_100)
                // The Home tab has loaded its projects and the banner from the server.
                compose.waitUntil(20_000) {
                    compose.onAllNodes(hasText("See all (1)")).fetchSemanticsNodes().isNotEmpty() &&
                        compose.onAllNodes(hasContentDescription("banner"))
                            .fetchSemanticsNodes().isNotEmpty()
                }
                compose.mainClock.advanceTimeBy(1_000)
                compose.waitForIdle()
                scenario.onActivity { activity -> save(activity.window, startPng()) }
            }
        } finally {
            server.stop()
        }
    }

    private fun save(window: android.view.Window, file: File) {
        val view = window.decorView
        val bitmap = createBitmap(view.width, view.height)
        var result = -1
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PixelCopy.SUCCESS, result)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("AppStart: the screen after the splash is in ${file.absolutePath}")
    }

    /** start.png beside test-classes, i.e. in the build folder (target/ unless -Dbuild.dir says otherwise). */
    private fun startPng() =
        File(File(javaClass.classLoader!!.getResource("robolectric.properties").toURI()).parentFile.parentFile, "start.png")
}
