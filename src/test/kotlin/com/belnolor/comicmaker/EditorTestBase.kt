/*
 * Shared harness for tests that drive EditorActivity. open launches it from an intent and waits
 * for the Save label, after which activity and vm refer to the running editor. Taps land on the
 * canvas node found by its size. answerPicker answers the editor's image request with a PNG the
 * test writes, then waits until the view model holds it. until idles the main looper before each
 * check, so posted work runs between polls.
 */
package com.belnolor.comicmaker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.graphics.createBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnolor.comicmaker.helper.loadLayoutsFromAssets
import com.google.gson.Gson
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Drives EditorActivity as the app starts it; shared by the page-editor job tests. */
abstract class EditorTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    protected val app = ApplicationProvider.getApplicationContext<KomikusApplication>()
    protected lateinit var activity: EditorActivity
    /**
     * Read through the current activity each time, so it works only after open has run.
     */
    protected val vm get() = activity.viewModel

    protected fun open(intent: Intent): ActivityScenario<EditorActivity> =
        ActivityScenario.launch<EditorActivity>(intent).also { s ->
            s.onActivity { activity = it }
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Save").fetchSemanticsNodes().isNotEmpty() }
        }

    protected fun open(extra: String, value: String) = open(Intent(app, EditorActivity::class.java).putExtra(extra, value))

    /**
     * Picks a bundled layout by id; first throws if no asset layout has that id.
     */
    protected fun layout(id: String = "002") = loadLayoutsFromAssets(app).first { it.id == id }

    // As MainActivity's launchManga sends it: the layout as Gson JSON under "layout_model".
    protected fun openLayout(id: String = "002") = open("layout_model", Gson().toJson(layout(id)))

    protected fun canvas(): SemanticsNodeInteraction =
        compose.onNode(SemanticsMatcher("editor canvas") { it.size == vm.state.canvasSize })

    // Taps at a fraction of the canvas (panels of layout 002: top half 0, bottom half 1).
    protected fun tap(fx: Float, fy: Float, double: Boolean = false) = canvas().performTouchInput {
        val at = Offset(width * fx, height * fy)
        if (double) doubleClick(at) else click(at)
    }.also { compose.mainClock.advanceTimeBy(500) } // a single tap waits out the double-tap timeout

    protected fun answerPicker(color: Int, panel: Int) = answerPicker(panel, createBitmap(60, 40).apply { eraseColor(color) })

    // Answers the app's GetContent request with a picture the test writes.
    protected fun answerPicker(panel: Int, picture: Bitmap) {
        compose.waitForIdle()
        // Taking the for-result request also pops the plain started-activity queue, so later
        // checks of started activities do not see this picker.
        val request = shadowOf(activity).nextStartedActivityForResult.also { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", request.intent.action to request.intent.type)
        val file = File(app.cacheDir, "pick$panel.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Delivers the file's URI as a successful result for the same intent the editor sent, then
        // waits for that panel's image to arrive.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        until { vm.state.images[panel] != null }
    }

    protected fun until(condition: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Requiring a click action keeps a non-clickable text with the same label from making the
     * match ambiguous.
     */
    protected fun click(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()
}
