/*
 * Robolectric tests of the page editor's AI tools. Setup runs in a fixed order: it sets an
 * arm64-v8a ABI, places the model files with their MD5 files, marks the editor walkthrough as
 * done, and launches the editor on layout 001. It then waits for panel 0 to be selected and feeds
 * a four-band picture in through a simulated gallery result. Each test then clicks menu items by
 * their text and checks the view model's state. Results come back through the main looper, so
 * every wait idles it.
 */
package com.belnolor.comicmaker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.graphics.createBitmap
import androidx.core.graphics.get
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnolor.comicmaker.aitools.Upscaller
import com.belnolor.comicmaker.helper.loadLayoutsFromAssets
import com.google.gson.Gson
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers

/** Issue 5, job 12: the AI tools from the page editor's menus, on an arm64-v8a device. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1100dp-h1800dp") // room for every item of the image menu and the style dialog
class AiToolsTest {
    /**
     * The compose rule is empty because ActivityScenario, not the rule, starts the activity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<KomikusApplication>()
    private lateinit var scenario: ActivityScenario<EditorActivity>
    private lateinit var activity: EditorActivity
    /**
     * This is a getter, so every read gets the view model's current state rather than one captured
     * at setup.
     */
    private val state get() = activity.viewModel.state

    // 300x400, bands of 100 px from the top: white, grey, black, transparent. The stand-in MiDaS
    // gives each pixel its brightness as depth, so white is near and black is far.
    private val picture = createBitmap(300, 400).apply {
        // The band index is y / 100: rows 0 to 99 are white, and rows 300 to 399 are transparent.
        val bands = intArrayOf(Color.WHITE, Color.rgb(128, 128, 128), Color.BLACK, Color.TRANSPARENT)
        for (y in 0 until 400) for (x in 0 until 300) setPixel(x, y, bands[y / 100])
    }

    /**
     * Samples the middle column at the center of a band. In a 400-row bitmap, band 1 gives y = 400
     * * 3 / 8 = 150, the middle of rows 100 to 199.
     */
    private fun Bitmap.alphaAt(band: Int) = Color.alpha(this[width / 2, height * (2 * band + 1) / 8])

    @Before
    fun openEditorWithPicture() {
        // Set before the activity launches, so the ABI is already in place when the editor checks
        // it.
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        // The models as the start leaves them after a download: file and MD5 sidecar.
        File(app.filesDir, "models").mkdirs()
        for (id in listOf("midas", "esrgan")) {
            // The source path is relative to the directory the test runs in.
            val file = File("stubs/server/models/$id.tflite").copyTo(File(app.filesDir, "models/$id.tflite"))
            // Writes the digest as lowercase hex with two characters per byte; byte 0x0a becomes
            // "0a".
            File(app.filesDir, "models/$id.md5").writeText(
                MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
            )
        }
        // commit writes synchronously, so the flag is stored before the editor launches.
        app.getSharedPreferences("user_activity", Context.MODE_PRIVATE).edit().putBoolean("wk_editor", true).commit()
        val layout = loadLayoutsFromAssets(app).first { it.id == "001" }
        // Passes the layout as JSON under layout_model, as the page grid does, but with no
        // book_id, so the page stands alone.
        scenario = ActivityScenario.launch(Intent(app, EditorActivity::class.java).putExtra("layout_model", Gson().toJson(layout)))
        scenario.onActivity { activity = it }
        // The finished walkthrough preselects the first panel; its "Image" item picks the picture.
        waitFor { state.selectedPanel == 0 }
        compose.onNodeWithText("Image").performClick()
        val picked = Uri.parse("content://gallery/picture.png")
        // PNG keeps the transparent band.
        val png = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The bytes are registered before the result arrives, so the editor's read of the uri
        // finds them.
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(png))
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
        // Decoding happens off the main thread, so this waits until the bitmap lands in images.
        waitFor { state.images[0] != null }
        compose.onNodeWithText("Image config").performClick()
    }

    @After
    fun close() = scenario.close()

    // Work posted to the main looper from the tools' threads runs when the looper is idled.
    private fun waitFor(millis: Long = 30_000, condition: () -> Boolean) =
        compose.waitUntil(millis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    // The AI "Cartoonize" comes before the cartoon effect of the same label.
    private fun menu(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    // CartoonGAN loads its model asynchronously.
    private fun loadedCartoonizer() = app.aiToolManager.cartoonizer!!.also { gan ->
        waitFor { ReflectionHelpers.getField<Any?>(gan, "model") != null }
    }

    /**
     * No indeterminate progress bar on screen means no tool is still running.
     */
    private fun noSpinner() = compose.onAllNodes(
        SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)
    ).fetchSemanticsNodes().isEmpty()

    @Test
    fun removeBackgroundKeepsTheNearPartAndApplyPutsItInThePanel() {
        menu("Remove background")
        waitFor { compose.onAllNodes(hasText("Apply")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Apply").performClick()
        compose.waitForIdle()
        val result = state.images.getValue(0)
        // White is the near band and is kept fully opaque; the black and transparent bands are
        // cleared. The grey band is not checked.
        assertEquals(255, result.alphaAt(0))
        assertEquals(0, result.alphaAt(2))
        assertEquals(0, result.alphaAt(3))
    }

    @Test
    fun popImageFillsImagesPopAndTheDepthSlidersChangeIt() {
        menu("Pop image")
        waitFor { state.imagesPop[0] != null }
        val popped = state.imagesPop.getValue(0)
        assertEquals(picture.width, popped.width)
        assertEquals(255, popped.alphaAt(0))
        // Grey lies between near and far, so it is expected to stay more than half opaque.
        assertTrue(popped.alphaAt(1) > 128)
        assertEquals(0, popped.alphaAt(2))

        menu("Depth settings")
        // After the dialog's first slider is set to 0.9, the grey band is expected to fall below
        // alpha 64 while white stays opaque.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.9f) }
        compose.onNodeWithText("Apply").performClick()
        // The reference check waits for a new bitmap object, not merely for equal content.
        waitFor { state.imagesPop[0] !== popped }
        assertEquals(255, state.imagesPop.getValue(0).alphaAt(0))
        assertTrue(state.imagesPop.getValue(0).alphaAt(1) < 64)
    }

    @Test
    fun cartoonizeReplacesThePanelImageWithOneOfItsSize() {
        loadedCartoonizer()
        val before = state.images.getValue(0)
        menu("Cartoonize")
        // The longer limit allows for inference. The wait needs both a new image and no spinner.
        waitFor(120_000) { state.images[0] !== before && noSpinner() }
        assertEquals(before.width, state.images.getValue(0).width)
        assertEquals(before.height, state.images.getValue(0).height)
    }

    @Test
    fun cartoonizeBeforeItsModelLoadedLeavesTheEditorAsItWas() {
        // Clearing the model after it has loaded makes the click take the not-yet-loaded path. The
        // test then expects the very same bitmap and an activity that is still open.
        ReflectionHelpers.setField(loadedCartoonizer(), "model", null)
        val before = state.images.getValue(0)
        menu("Cartoonize")
        waitFor { noSpinner() }
        assertSame(before, state.images.getValue(0))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun upscalerGivesNoResultRatherThanAnErrorForAPictureSmallerThanOneTile() {
        val upscaller = Upscaller(app).apply { loadModel() }
        // A 128x128 input scaled to 256x256 yields a bitmap. A 100x60 input scaled to 400x240
        // yields null, not an exception.
        assertNotNull(upscaller.upscale(createBitmap(128, 128), 256, 256))
        assertNull(upscaller.upscale(createBitmap(100, 60), 400, 240))
    }

    @Test
    fun artStyleSetsThePanelStyleAndTheRenderedImage() {
        val root = activity.window.decorView
        // Counted on the canvas alone: the dark window around it stays as it is.
        fun darkPixels(): Int {
            // Finds the canvas node as the one whose size equals state.canvasSize.
            val at = compose.onNode(SemanticsMatcher("canvas") { it.size == state.canvasSize }).fetchSemanticsNode().boundsInWindow
            val shot = createBitmap(root.width, root.height).also { root.draw(Canvas(it)) }
            val (w, h) = at.width.toInt() to at.height.toInt()
            // A stride of w copies only the canvas rectangle out of the full window shot.
            val px = IntArray(w * h).also { shot.getPixels(it, 0, w, at.left.toInt(), at.top.toInt(), w, h) }
            // A pixel counts as dark when its red, green and blue values are each below 40.
            return px.count { Color.red(it) < 40 && Color.green(it) < 40 && Color.blue(it) < 40 }
        }
        compose.waitForIdle()
        val darkBefore = darkPixels()
        menu("Effects")
        compose.onNodeWithText("Style 1").performClick()
        waitFor { noSpinner() }
        compose.onNodeWithText("Apply").performClick()
        compose.waitForIdle()
        // "Style 1" is expected to map to the first asset listed under art-style.
        assertEquals(app.assets.list("art-style")!!.first(), state.imageDrawParams.getValue(0).artStyle)
        // The style transfer gives an opaque image: the transparent band, white page before, turns dark.
        assertTrue("dark pixels $darkBefore -> ${darkPixels()}", darkPixels() > darkBefore * 3 / 2)
    }
}
