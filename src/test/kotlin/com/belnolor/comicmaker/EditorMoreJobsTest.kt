/*
 * Drives EditorActivity under Robolectric through more user jobs: editing one page of a book,
 * flipping and rotating a panel picture by sheet and by a two-finger twist, applying and tuning
 * line art, moving a second text, choosing elements from the list, and the first-run walkthrough.
 * Pages are first written to disk through the storage helpers, run on an unconfined Main
 * dispatcher. They are then opened with the extras the app sends. Checks read the view model's
 * state, the saved JSON and pixels copied from the activity's window.
 */
package com.belnolor.comicmaker

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.core.graphics.createBitmap
import com.belnolor.comicmaker.helper.getMangaBookImagesDirectory
import com.belnolor.comicmaker.helper.getMangaBookProjectWithID
import com.belnolor.comicmaker.helper.getProjectDirectory
import com.belnolor.comicmaker.helper.json
import com.belnolor.comicmaker.helper.saveBookProject
import com.belnolor.comicmaker.helper.saveProject
import com.belnolor.comicmaker.models.CalloutModel
import com.belnolor.comicmaker.models.ImageDrawParam
import com.belnolor.comicmaker.models.LineArtEffect
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.models.MangaProjectData
import com.belnolor.comicmaker.models.TextModel
import com.belnolor.comicmaker.ui.editor.state.EditorAction
import com.belnolor.comicmaker.ui.screens.canvases.LineSFX
import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 8 (a page of a book), 10, 11, 17 and 21 through EditorActivity, started with the extras the app sends. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp") // wider than 320dp, a dialog with a text field never idles (robolectric#8460)
class EditorMoreJobsTest : EditorTestBase() {
    /**
     * The same preferences file holds the walkthrough flag; walkthroughSeen sets it and the
     * walkthrough test reads it.
     */
    private val prefs get() = app.getSharedPreferences("user_activity", 0)

    private fun walkthroughSeen() = prefs.edit().putBoolean("wk_editor", true).commit()

    /**
     * True while at least one node with this exact text is in the tree; used as a condition for
     * until.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // The helpers toast on Dispatchers.Main: run them in place on this thread.
    private fun <T> stored(block: suspend () -> T): T {
        // An unconfined dispatcher runs work sent to Main at once on the calling thread inside
        // runBlocking; resetMain in finally restores Main even when the block throws.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        try { return runBlocking { block() } } finally { Dispatchers.resetMain() }
    }

    private fun page(id: String, color: Int, texts: List<TextModel> = emptyList(),
                     callouts: Map<Int, List<CalloutModel>> = emptyMap(), dir: File = getProjectDirectory(app)) = stored {
        // Saves a page whose only picture, for panel 0, is a 60 by 40 bitmap filled with color, at
        // a 1080 by 1920 page size, and returns the saved data so it can go into a book.
        saveProject(app, layout(), MangaProjectData(id, layout()), mapOf(0 to createBitmap(60, 40).apply { eraseColor(color) }),
            emptyMap(), emptyMap(), emptyMap(), emptyMap(), callouts, texts, Typeface.DEFAULT, Size(1080f, 1920f), dir)
    }

    // The canvas as the activity's window draws it.
    private fun snapshot(): Bitmap {
        compose.waitForIdle()
        val window = activity.window
        // The copy covers the whole decor view; idling the main looper, where its listener is
        // posted, lets the request complete before the bitmap is cropped to the canvas bounds.
        val screen = createBitmap(window.decorView.width, window.decorView.height)
        PixelCopy.request(window, screen, { }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val at = canvas().fetchSemanticsNode().boundsInWindow
        return Bitmap.createBitmap(screen, at.left.toInt(), at.top.toInt(), at.width.toInt(), at.height.toInt())
    }

    private fun saveAndWait() {
        click("Save")
        until { !vm.state.hasUnsavedChanges && !vm.state.isSaving }
    }

    @Test
    fun aBookPageOpensByIndexAndIsSavedBackIntoItsBook() {
        walkthroughSeen()
        val book = MangaBookProjectData(id = "book-1", title = "Book")
        val first = page("p0", Color.RED, dir = getMangaBookImagesDirectory(app, book))
        val second = page("p1", Color.BLUE, listOf(TextModel(text = "Second page")), dir = getMangaBookImagesDirectory(app, book))
        stored { saveBookProject(app, book.copy(manga = listOf(first, second))) }

        // Index 1 opens the second page, so its blue picture and its text are loaded, not the
        // first page's.
        open(Intent(app, EditorActivity::class.java).putExtra("book_id", "book-1").putExtra("current_page_index", 1))
        assertEquals(Color.BLUE, vm.state.images.getValue(0).getPixel(5, 5))
        assertEquals(second.texts, vm.state.texts)
        tap(0.5f, 0.75f)
        click("Line effect")
        saveAndWait()

        val saved = getMangaBookProjectWithID(app, "book-1")
        // Saving writes the edit back into the book: page order is kept, the line effect sits only
        // on page 1, and no loose project JSON appears in projects.
        assertEquals(listOf("p0", "p1"), saved.manga.map { it.id })
        assertTrue(saved.manga[1].sfx[1] is LineSFX)
        assertEquals(second.texts, saved.manga[1].texts)
        assertTrue(saved.manga[0].sfx.isEmpty())
        assertTrue(File(app.filesDir, "projects").listFiles().orEmpty().none { it.name.endsWith(".json") })
    }

    @Test
    fun rotateSheetAndFlipsChangeTheDrawnAndSavedPanelImage() {
        walkthroughSeen()
        openLayout()
        // Quarters: red top left, blue top right, green bottom left, yellow bottom right.
        val picture = createBitmap(60, 40).apply {
            for (x in 0 until 60) for (y in 0 until 40)
                setPixel(x, y, if (y < 20) (if (x < 30) Color.RED else Color.BLUE) else (if (x < 30) Color.GREEN else Color.YELLOW))
        }
        tap(0.5f, 0.25f, double = true)
        answerPicker(0, picture)
        // The top left of panel 0 (the top half of the page) shows the picture's top left quarter.
        val topLeft = { snapshot().let { it.getPixel(it.width * 3 / 10, it.height * 12 / 100) } }
        assertEquals(Color.RED, topLeft())
        click("Image config")
        click("Flip horizontal")
        assertEquals(Color.BLUE, topLeft())
        click("Flip vertical")
        assertEquals(Color.YELLOW, topLeft())
        val flipped = snapshot()
        click("Rotate")
        compose.onNodeWithContentDescription("+45˚").performClick()
        // Adding 45 and then -5 leaves a rotation of 40 degrees, checked below both in state and
        // in the saved file.
        compose.onNodeWithContentDescription("-5˚").performClick()
        assertFalse(flipped.sameAs(snapshot()))

        val expected = ImageDrawParam(rotation = 40f, flipHorizontal = true, flipVertical = true)
        assertEquals(expected, vm.state.imageDrawParams[0])
        saveAndWait()
        val id = vm.getCurrentProjectData()!!.id
        val saved = json.decodeFromString<MangaProjectData>(File(app.filesDir, "projects/$id.json").readText())
        assertEquals(expected, saved.imageDrawParams[0])

        // A two-finger twist of 20° about the panel's centre turns the picture by a tenth of it.
        canvas().performTouchInput {
            // Fingers 0 and 1 sit on opposite ends of a diameter, with a radius of a third of the
            // width, centred at a quarter of the height; both turn by 10 and then 20 degrees.
            val radius = width / 3f
            val finger = { id: Int, degrees: Double ->
                val a = Math.toRadians(degrees + 180.0 * id)
                Offset(width / 2f, height / 4f) + Offset(cos(a).toFloat(), sin(a).toFloat()) * radius
            }
            down(0, finger(0, 0.0)); down(1, finger(1, 0.0))
            for (degrees in listOf(10.0, 20.0)) {
                updatePointerTo(0, finger(0, degrees)); updatePointerTo(1, finger(1, degrees)); move()
            }
            up(0); up(1)
        }
        compose.waitForIdle()
        // Worked number: 40 from the sheet plus a tenth of the 20 degree twist gives 42, within
        // 0.2.
        assertEquals(42f, vm.state.imageDrawParams.getValue(0).rotation, 0.2f)
        // Choosing another panel with a picture closes the effects bar.
        vm.onAction(EditorAction.SetImage(1, createBitmap(60, 40)))
        tap(0.5f, 0.75f)
        until { !shown("Flip horizontal") }
    }

    @Test
    fun lineArtIsAppliedAdjustedBySliderAndRemoved() {
        walkthroughSeen()
        openLayout()
        tap(0.5f, 0.25f, double = true)
        answerPicker(Color.GRAY, 0)
        click("Image config")
        // A slow swipe along the tools row brings the effects into view.
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Replace image"))).performTouchInput {
            // Starts 10 px inside the row's right edge and drags 200 dp left over one second.
            swipeLeft(startX = right - 10f, endX = right - 10f - 200.dp.toPx(), durationMillis = 1_000)
        }
        click("Effect line art")
        val effect = { vm.state.imageDrawParams[0]?.artisticEffect?.artEffect }
        // Choosing the effect sets the default LineArtEffect in panel 0's draw params.
        until { effect() == LineArtEffect() }
        // A new picture given the same effect again, as after background removal, is processed
        // afresh: its one edge is inked, neither its black half nor the old picture's blank.
        until { snapshot().let { it.getPixel(it.width / 2, it.height / 4) } == Color.WHITE }
        click("Apply")
        vm.onAction(EditorAction.SetImage(0, createBitmap(60, 40).apply {
            eraseColor(Color.WHITE)
            for (x in 0 until 30) for (y in 0 until 40) setPixel(x, y, Color.BLACK)
        }))
        click("Effect line art")
        // Counts dark pixels (red channel under 128) across the middle half of the canvas, a
        // quarter of the way down; between 1 and 39 means a few inked pixels rather than none or a
        // long solid run.
        val inked = { snapshot().let { s -> (s.width / 4 until s.width * 3 / 4).count { Color.red(s.getPixel(it, s.height / 4)) < 128 } } }
        until { inked() in 1 until 40 }

        val threshold = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
        // Clicking at 75% along the first slider sets the edge threshold; the slider's current
        // value is read back, must be above 150 and must end up in the effect.
        threshold.performTouchInput { click(percentOffset(0.75f, 0.5f)) }
        val value = threshold.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current.toInt()
        assertTrue(value > 150)
        until { effect() == LineArtEffect(edgeThreshold = value) }
        // Cancel on the sheet opened again keeps the effect applied before it.
        click("Apply")
        until { !shown("Adjust Line Art") }
        click("Effect line art")
        // While the sheet is open again, the state holds the default effect; Cancel must bring
        // back the tuned threshold.
        until { effect() == LineArtEffect() }
        click("Cancel")
        until { effect() == LineArtEffect(edgeThreshold = value) }

        click("Effect line art")
        // Remove closes the sheet and clears the artistic effect from panel 0's params entirely.
        click("Remove")
        until { !shown("Adjust Line Art") }
        assertNull(vm.state.imageDrawParams.getValue(0).artisticEffect)
    }

    @Test
    fun movingASecondTappedTextKeepsItsOwnSize() {
        walkthroughSeen()
        // The second text's box spans x 0.1 to 0.3 and y 0.05 to 0.15, so a tap at (0.2, 0.1)
        // lands inside it, away from the first text hit at (0.55, 0.5).
        val second = TextModel(text = "Second", topLeftX = 0.1f, topLeftY = 0.05f, bottomRightX = 0.3f, bottomRightY = 0.15f)
        page("two-texts", Color.RED, listOf(TextModel(text = "First"), second))
        open("project_id", "two-texts")
        tap(0.55f, 0.5f)
        assertEquals(vm.state.texts[0].id, vm.state.selectedTextId)
        tap(0.2f, 0.1f)
        assertEquals(second.id, vm.state.selectedTextId)

        click("Position")
        // Clicking the middle of the first Position slider moves the text horizontally; its y
        // edges stay at 0.05 and 0.15, and its width stays 0.3 - 0.1 = 0.2.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performTouchInput { click(percentOffset(0.5f, 0.5f)) }
        until { vm.state.texts[1].topLeftX != second.topLeftX }
        val moved = vm.state.texts[1]
        assertEquals(0.05f, moved.topLeftY, 0.001f)
        assertEquals(0.15f, moved.bottomRightY, 0.001f)
        assertEquals(0.2f, moved.bottomRightX - moved.topLeftX, 0.001f)
    }

    @Test
    fun elementsListShowsPanelsTextsAndCalloutsAndATapSelectsOne() {
        walkthroughSeen()
        val text = TextModel(text = "Hi")
        val bubble = CalloutModel(calloutSVG = app.assets.open("speech/normal-speech/oval_bubble.svg").reader().readText())
        page("listed", Color.RED, listOf(text), mapOf(1 to listOf(bubble)))
        open("project_id", "listed")
        // Panel rows show their 1-based number and whether they hold a picture; the bubble's row
        // reads Speech Bubble.
        val rows = listOf("Panel 1 (Image)", "Panel 2 (Empty)", "Hi", "Speech Bubble")

        click("Elements")
        until { rows.all(::shown) }
        // A tap on a row closes the list, which shows as its panel row leaving, and selects that
        // element; the list is opened again before each next pick.
        click("Panel 2 (Empty)")
        until { !shown("Panel 1 (Image)") }
        assertEquals(1, vm.state.selectedPanel)
        click("Back")
        click("Elements")
        until { rows.all(::shown) }
        click("Hi")
        until { !shown("Panel 1 (Image)") }
        assertEquals(text.id, vm.state.selectedTextId)
        click("Unselect text")
        click("Elements")
        until { rows.all(::shown) }
        click("Speech Bubble")
        until { !shown("Panel 1 (Image)") }
        assertEquals(bubble.id, vm.state.selectedCalloutId)
    }

    @Test
    fun walkthroughLeadsTheFirstRunAndThenStaysAway() {
        val firstRun = openLayout()
        // With no flag stored, the walkthrough starts and leaves every panel unselected; each hint
        // waits for its step, and the picture step is answered from the picker after Next.
        until { shown("Tap a panel to select it.") }
        assertNull(vm.state.selectedPanel)
        tap(0.5f, 0.25f)
        until { shown("Double tap a panel to add a picture.") }
        click("Next")
        answerPicker(Color.RED, 0)
        until { shown("Add speech bubbles, text and effects from the menu.") }
        click("Next")
        until { shown("Save your page when you are done.") }
        // The flag is written only when Finish is pressed, not as the steps pass.
        assertFalse(prefs.getBoolean("wk_editor", false))
        click("Finish")
        until { !shown("Save your page when you are done.") }
        assertTrue(prefs.getBoolean("wk_editor", false))
        firstRun.close()

        openLayout()
        // Advancing the clock a second gives any hint time to appear; none does, and panel 0 is
        // selected at once.
        compose.mainClock.advanceTimeBy(1_000)
        assertFalse(shown("Tap a panel to select it."))
        assertEquals(0, vm.state.selectedPanel) // preselected once the walkthrough is done
    }
}
