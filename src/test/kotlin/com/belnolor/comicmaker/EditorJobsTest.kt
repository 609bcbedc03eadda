/*
 * Drives EditorActivity under Robolectric through whole user jobs: filling panels from the image
 * picker, adding a line effect, a bubble, text and page settings, then saving and reopening,
 * exporting to MediaStore, sharing to Instagram, and closing with or without unsaved changes. Each
 * test taps and clicks through the Compose tree. It then checks the view model's state, the saved
 * JSON, the stored image or the started intents. The walkthrough flag is set before every test so
 * its hints never cover the canvas.
 */
package com.belnolor.comicmaker

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.belnolor.comicmaker.helper.json
import com.belnolor.comicmaker.models.MangaProjectData
import com.belnolor.comicmaker.ui.screens.canvases.LineSFX
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 8-20 through EditorActivity, started with the extras the app sends. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp") // wider than 320dp, a dialog with a text field never idles (robolectric#8460)
class EditorJobsTest : EditorTestBase() {
    /**
     * Runs before each test; commit, unlike apply, writes before it returns, so the flag is stored
     * before any editor opens.
     */
    @Before
    fun walkthroughSeen() {
        app.getSharedPreferences("user_activity", 0).edit().putBoolean("wk_editor", true).commit()
    }

    @Test
    fun newPageTakesPicturesTextBubbleLinesColourAndIsSavedAndReopened() {
        val first = openLayout()
        // A picked picture that can't be opened leaves the panel empty, and nothing crashes.
        var crash: Throwable? = null
        // Any uncaught exception is kept in crash rather than ending the run; the old handler is
        // put back once both picks are done.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        tap(0.5f, 0.25f, double = true)
        compose.waitForIdle()
        // Takes the picker start off the for-result queue and off the plain started-activity queue
        // as well, then answers it with a file URI that doesn't exist.
        val lost = shadowOf(activity).nextStartedActivityForResult.also { shadowOf(activity).nextStartedActivity }
        shadowOf(activity).receiveResult(lost.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.png"))))
        tap(0.5f, 0.25f, double = true)
        answerPicker(Color.RED, 0)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertNull(crash)
        // A single tap on the lower half selects panel 1; Image then opens the picker again, for
        // that panel.
        tap(0.5f, 0.75f)
        click("Image")
        answerPicker(Color.BLUE, 1)
        click("Line effect")
        click("Elements")
        // The elements sheet fills in asynchronously, so the test waits up to five seconds for its
        // previews; the first one becomes the bubble saved on panel 1.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Preview").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Preview")[0].performClick()
        click("Unselect text")
        click("Text")
        compose.onNode(hasSetTextAction()).performTextInput("Boom!")
        click("Add text")
        click("Unselect text")
        click("Page configuration")
        // Picks the fourth clickable sibling of the Page color label; the saved page expects that
        // choice as 0xFFFFF59D.
        compose.onNodeWithText("Page color").onSiblings().filter(hasClickAction())[3].performClick()
        click("1:1")
        click("Apply")
        click("Save")
        // Saving is asynchronous; the file is read only once the state shows no pending changes
        // and no save running.
        until { !vm.state.hasUnsavedChanges && !vm.state.isSaving }

        val id = vm.getCurrentProjectData()!!.id
        val saved = json.decodeFromString<MangaProjectData>(File(app.filesDir, "projects/$id.json").readText())
        // Panel 0 got its picture only from the second pick, yet both panels have saved images,
        // transforms and draw params.
        assertEquals(setOf(0, 1), saved.images.keys)
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(saved.images.getValue(1)).getPixel(5, 5))
        assertTrue(File(saved.thumbnailPath!!).length() > 0)
        assertTrue(saved.sfx[1] is LineSFX)
        assertTrue(saved.callouts.getValue(1).single().calloutSVG!!.contains("<svg"))
        assertEquals("Boom!", saved.texts.single().text)
        assertEquals(0xFFFFF59D.toInt(), saved.backgroundColor)
        assertEquals(1f, saved.aspectRatio)
        assertEquals(setOf(0, 1), saved.transforms.keys)
        assertEquals(setOf(0, 1), saved.imageDrawParams.keys)
        assertEquals("002", saved.layout!!.id)
        first.close()

        // Reopens by the saved id alone; the loaded state must match the file and start with
        // nothing unsaved.
        open("project_id", id)
        val state = vm.state
        assertEquals(Color.RED, state.images.getValue(0).getPixel(5, 5))
        assertEquals(Color.BLUE, state.images.getValue(1).getPixel(5, 5))
        assertEquals(saved.sfx, state.sfxData)
        assertEquals(saved.callouts, state.callouts)
        assertEquals(saved.texts, state.texts)
        assertEquals(0xFFFFF59D.toInt(), state.pageColor.toArgb())
        assertEquals(1f, state.aspectRatio)
        assertFalse(state.hasUnsavedChanges)
    }

    @Test
    fun pageIsExportedAt2kAsPngIntoMediaStore() {
        openLayout()
        tap(0.5f, 0.25f, double = true)
        answerPicker(Color.RED, 0)
        click("Share")
        click("Gallery")
        click("2K")
        click("PNG")
        click("OK")
        // Waits for the export to finish, then queries MediaStore for the first PNG row and builds
        // its content URI from the _ID column.
        until { !vm.state.isExporting }

        val uri = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
            "${MediaStore.Images.Media.MIME_TYPE} = ?", arrayOf("image/png"), null)!!.use {
            assertTrue(it.moveToFirst())
            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getLong(it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)).toString())
        }
        val image = app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        // Worked numbers: a 2K export comes out 810 by 1440; (405, 360) is the horizontal centre a
        // quarter of the way down, inside panel 0's red picture, and (81, 720) on the half-height
        // line is expected white.
        assertEquals(810 to 1440, image.width to image.height)
        assertEquals(Color.RED, image.getPixel(405, 360))
        assertEquals(Color.WHITE, image.getPixel(81, 720))
    }

    @Test
    fun pageIsSharedToInstagramAsAnImage() {
        openLayout()
        tap(0.5f, 0.25f, double = true)
        answerPicker(Color.RED, 0)
        click("Share")
        click("Instagram")
        until { shadowOf(activity).peekNextStartedActivity() != null }

        // The share goes out as a chooser wrapping an ACTION_SEND aimed at the Instagram package,
        // with the page image as its stream extra.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.instagram.android", send.`package`)
        @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val shared = app.contentResolver.openInputStream(stream)!!.use { BitmapFactory.decodeStream(it) }
        val px = shared.getPixel(shared.width / 2, shared.height / 4) // a JPEG: red within its loss
        assertTrue(Color.red(px) > 240 && Color.green(px) < 16 && Color.blue(px) < 16)
    }

    @Test
    fun closingAsksFirstOnlyWhenChangesAreUnsaved() {
        // With nothing changed, Close finishes the activity at once; after a line effect it shows
        // the unsaved-changes dialog and finishes only on Discard.
        val unchanged = openLayout()
        compose.onNodeWithContentDescription("Close").performClick()
        assertTrue(activity.isFinishing)
        unchanged.close()

        openLayout()
        click("Line effect")
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNodeWithText("Unsaved changes").assertExists()
        assertFalse(activity.isFinishing)
        click("Discard changes")
        assertTrue(activity.isFinishing)
    }
}
