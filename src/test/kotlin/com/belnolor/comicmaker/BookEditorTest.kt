/*
 * Drives MangaEditorActivity through its intent extras: a new book, saved books and the standalone
 * page list. It then checks the files, gallery rows and intents the activity produces. Books and
 * pages are first written with the app's own save helpers through await, which runs them on
 * Dispatchers.IO while until idles the main looper. Navigation is read from Robolectric's queue of
 * started activities instead of being followed, and the page editor's save is reproduced by
 * calling FileProjectRepository directly. ShadowPdfDocument is enabled per test and lists page
 * sizes as text, so the PDF export can be checked with a regex.
 */
package com.belnolor.comicmaker

import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.graphics.createBitmap
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnolor.comicmaker.data.export.ExportManager
import com.belnolor.comicmaker.data.repository.FileProjectRepository
import com.belnolor.comicmaker.helper.getBookProjectDirectory
import com.belnolor.comicmaker.helper.getMangaBookProjectWithID
import com.belnolor.comicmaker.helper.saveBookProject
import com.belnolor.comicmaker.helper.saveProject
import com.belnolor.comicmaker.helper.saveReelsToGallery
import com.belnolor.comicmaker.helper.shareGeneratedReel
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.models.MangaPanel
import com.belnolor.comicmaker.models.MangaProjectData
import com.belnolor.comicmaker.models.PanelPoint
import com.belnolor.comicmaker.ui.compose.ShareChoice
import com.belnolor.comicmaker.ui.editor.EditorIntentHandler
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The book editor as the app opens it: MangaEditorActivity with its project_id extra. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Default width: wider screens hang a text field in a dialog (robolectric#8460).
@Config(qualifiers = "h1200dp")
class BookEditorTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Two full-width panels split a 10 by 10 grid at y = 5. The 9:16 ratio matches the export
     * sizes checked below: 810 by 1440 and 1440 by 2560.
     */
    private val layout = MangaLayout(
        id = "002", name = "Two Rows", aspect_ratio = "9:16",
        panels = listOf(
            MangaPanel(0, true, listOf(PanelPoint(0f, 0f), PanelPoint(10f, 0f), PanelPoint(10f, 5f), PanelPoint(0f, 5f))),
            MangaPanel(1, true, listOf(PanelPoint(0f, 5f), PanelPoint(10f, 5f), PanelPoint(10f, 10f), PanelPoint(0f, 10f))),
        )
    )
    /**
     * This is a getter, so each use builds a fresh red 40 by 20 bitmap. Only panel 0 gets an
     * image.
     */
    private val image get() = mapOf(0 to createBitmap(40, 20).apply { eraseColor(Color.RED) })

    /** Waits while the main looper runs what the app posts to it (compose's waitUntil only sleeps). */
    private fun until(timeoutMs: Long = 20_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Runs app code that toasts on the main thread. */
    private fun <T> await(block: suspend () -> T): T {
        // Running on IO keeps the main thread free. until then idles the main looper while
        // waiting, so main-thread work started inside block can complete instead of stalling.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        until { job.isCompleted }
        // The job has already completed, so runBlocking only returns its result or rethrows its
        // failure.
        return runBlocking { job.await() }
    }

    /**
     * Each id becomes a MangaProjectData with the two-row layout. The returned string is the book
     * id used to open the book.
     */
    private fun savedBook(vararg pageIds: String): String = await {
        saveBookProject(context, MangaBookProjectData(title = "Book", manga = pageIds.map { MangaProjectData(it, layout) }))
    }

    /**
     * waitForIdle lets the first composition settle before the test queries nodes.
     */
    private fun open(projectId: String): ActivityScenario<MangaEditorActivity> = ActivityScenario.launch<MangaEditorActivity>(
        Intent(context, MangaEditorActivity::class.java).putExtra("project_id", projectId)
    ).also { compose.waitForIdle() }

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so each call yields a
     * different one. The loop keeps polling until an intent appears.
     */
    private fun ActivityScenario<MangaEditorActivity>.nextStarted(): Intent {
        var intent: Intent? = null
        until {
            onActivity { intent = shadowOf(it).nextStartedActivity }
            intent != null
        }
        return intent!!
    }

    /**
     * Polls through until, so main-looper work keeps running while the text is awaited.
     */
    private fun waitFor(text: String) =
        until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Each text is waited for before it is clicked, so entries that appear only after the previous
     * click are found in sequence.
     */
    private fun click(vararg texts: String) = texts.forEach { waitFor(it); compose.onNodeWithText(it).performClick() }

    /**
     * Reads one column from every row in cursor order; use closes the cursor.
     */
    private fun query(uri: Uri, column: String): List<String> =
        context.contentResolver.query(uri, arrayOf(column), null, null, null)!!.use { c ->
            List(c.count) { c.moveToPosition(it); c.getString(0) }
        }

    @Test
    fun newBookGetsATitleAndTwoPagesAndReopensWithBoth() {
        // A fresh book opens with the id add-new-project. Once saved, the book gets a generated
        // id, which is checked below.
        val scenario = open("add-new-project")
        // A book without a title opens its settings first.
        compose.onNode(hasSetTextAction()).performTextInput("My Book")
        // The only toggle on the settings form. After saving, the book's reels flag reads true.
        compose.onNode(isToggleable()).performClick()
        click("Save")
        // Exactly one book file appears once the settings are saved; its name without .json is the
        // new id.
        until { getBookProjectDirectory(context).list()?.size == 1 }
        val id = getBookProjectDirectory(context).list()!!.single().removeSuffix(".json")
        assertNotEquals("add-new-project", id)
        assertEquals("My Book" to true, getMangaBookProjectWithID(context, id).let { it.title to it.reels })
        waitFor("My Book")

        // n is the zero-based index each new page should get: first 0, then 1.
        repeat(2) { n ->
            click("Create new page")
            until { compose.onAllNodesWithContentDescription("Two Rows").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Two Rows").performClick()
            // The tap only records the start intent; the page editor itself never runs here.
            val editor = scenario.nextStarted()
            assertEquals(EditorActivity::class.java.name, editor.component!!.className)
            assertEquals(id, editor.getStringExtra("book_id"))
            assertEquals(n, editor.getIntExtra("current_page_index", -1))
            // The layout travels as a serialized string, so only its name is checked.
            assertTrue(editor.getStringExtra("layout_model")!!.contains("Two Rows"))
            // What the page editor does when it saves the new page into the book.
            await {
                // The empty maps and list leave the page with just the red panel image. The 1080
                // by 1920 size matches the 9:16 layout.
                FileProjectRepository(context).saveBookPage(
                    getMangaBookProjectWithID(context, id), layout, MangaProjectData("page$n", layout), image,
                    emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyList(), Typeface.DEFAULT, Size(1080f, 1920f)
                )
            }
            // Stepping down to STARTED and back to RESUMED replays the resume that follows a
            // return from the page editor.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            // Page tiles show 1-based numbers, so page n appears as n + 1.
            waitFor("${n + 1}")
        }
        // The pages read on resume went back to the activity through onBookChanged.
        click("Menu", "Export to Gallery")
        // The export dialog shows the book title with its page count, two here.
        waitFor("My Book (2)")
        scenario.close()

        open(id)
        waitFor("2")
        compose.onNodeWithText("1").assertExists()
        compose.onNodeWithText("My Book").assertExists()
        // A book that already has a title opens without its settings dialog.
        assertEquals(0, compose.onAllNodesWithText("Project settings").fetchSemanticsNodes().size)
        // Pages are stored in the order they were saved.
        assertEquals(listOf("page0", "page1"), getMangaBookProjectWithID(context, id).manga.map { it.id })
    }

    @Test
    fun draggingAPageChangesAndSavesTheOrder() {
        val id = savedBook("a", "b", "c")
        open(id)
        waitFor("3")
        // Centres are in root coordinates, which performTouchInput on the root also uses.
        fun center(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center
        fun drag(from: Offset, to: Offset) = compose.onRoot().performTouchInput {
            down(from)
            // The pointer is held for 1 s before it moves. The ten steps then move it in a
            // straight line from the start to the target.
            advanceEventTime(1_000)
            (1..10).forEach { moveTo(lerp(from, to, it / 10f)) }
            up()
        }
        // Page 1 is dropped on page 3's place, so the order a, b, c becomes b, c, a.
        drag(center("1"), center("3"))
        until { getMangaBookProjectWithID(context, id).manga.map { it.id } == listOf("b", "c", "a") }
        // The create-new-page tile keeps the first cell.
        val tile = center("Create new page")
        // Dropping a page onto the tile must leave the tile where it was.
        drag(center("1"), tile)
        compose.waitForIdle()
        assertEquals(tile, center("Create new page"))
    }

    @Test
    fun tappingAPageOpensItInThePageEditorAtItsIndex() {
        val id = savedBook("a", "b")
        val scenario = open(id)
        // The tile labelled 2 is page index 1.
        click("2")
        val editor = scenario.nextStarted()
        assertEquals(EditorActivity::class.java.name, editor.component!!.className)
        assertEquals(id, editor.getStringExtra("book_id"))
        assertEquals(1, editor.getIntExtra("current_page_index", -1))
        // Parsing the started intent must resolve to the second page's project, b.
        assertEquals("b", EditorIntentHandler(context, editor).parse()!!.projectData.id)
    }

    @Test
    fun standaloneEntryListsPagesSavedOutsideABook() {
        // This page exists only inside the book, so it must not show up in the standalone list.
        savedBook("in-book")
        await {
            // saveProject stores a page that belongs to no book, which is the kind the standalone
            // list shows.
            saveProject(
                context, layout, MangaProjectData("solo"), image, emptyMap(), emptyMap(), emptyMap(), emptyMap(),
                emptyMap(), emptyList(), Typeface.DEFAULT, Size(1080f, 1920f)
            )
        }
        // The id non-project opens the list of standalone pages.
        val scenario = open("non-project")
        waitFor("1")
        compose.onNodeWithText("Standalone Pages").assertExists()
        // Exactly one page is listed, and the book menu is absent.
        assertEquals(0, compose.onAllNodesWithText("2").fetchSemanticsNodes().size)
        assertEquals(0, compose.onAllNodesWithText("Menu").fetchSemanticsNodes().size)
        click("1")
        // A standalone page opens by project_id instead of a book_id and index.
        assertEquals("solo", scenario.nextStarted().getStringExtra("project_id"))
    }

    @Test
    fun exportAllWritesOneImagePerPageToTheGallery() {
        open(savedBook("a", "b"))
        click("Menu", "Export to Gallery", "2K", "PNG", "Start export")
        // Both the gallery rows and the gone progress text are required, so the export has
        // finished and not merely inserted rows.
        until(60_000) {
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.MIME_TYPE).size == 2 &&
                compose.onAllNodesWithText("Exporting... please wait").fetchSemanticsNodes().isEmpty()
        }
        assertEquals(listOf("image/png", "image/png"), query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.MIME_TYPE))
        val ids = query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID)
        // inJustDecodeBounds reads only the image size, not its pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ids[0]))!!
            .use { BitmapFactory.decodeStream(it, null, options) }
        // A 1440 px high 9:16 page is 810 px wide.
        assertEquals(810 to 1440, options.outWidth to options.outHeight)
    }

    @Test
    @Config(shadows = [ShadowPdfDocument::class])
    fun pdfExportWritesOnePagePerBookPageIntoDocuments() {
        val scenario = open(savedBook("a", "b", "c"))
        click("Menu", "Export to PDF", "Start export")
        // The export ends by starting a viewer for the written PDF.
        val viewer = scenario.nextStarted()
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)
        val pdf = viewer.data!!
        assertEquals(listOf("application/pdf"), query(pdf, MediaStore.MediaColumns.MIME_TYPE))
        // The PDF is saved through MediaStore under the Documents folder.
        assertTrue(query(pdf, MediaStore.MediaColumns.RELATIVE_PATH).single().startsWith("Documents"))
        // ISO-8859-1 maps each byte to exactly one char, so the shadow's output can be searched
        // with a regex.
        val text = context.contentResolver.openInputStream(pdf)!!.use { String(it.readBytes(), Charsets.ISO_8859_1) }
        // Expects one MediaBox line per finished page, each 1440 by 2560, for the three pages.
        assertEquals(3, Regex("/Type /Page /MediaBox \\[0 0 1440 2560]").findAll(text).count())
    }

    @Test
    @Config(shadows = [ShadowPdfDocument::class])
    fun pdfExportOfAPageWithoutLayoutEndsInAnError() {
        // The page has an id but no layout.
        val book = MangaBookProjectData(title = "Book", manga = listOf(MangaProjectData("a")))
        // The last value the flow emits is its final state.
        val last = runBlocking { ExportManager(context).exportBookToPdf(book, Typeface.DEFAULT, null).toList().last() }
        assertTrue(last is ExportManager.ExportProgress.Error)
    }

    @Test
    fun reelJobReachesTheTransformerAndReportsItsError() {
        open(savedBook("a", "b"))
        click("Create reels", "Select all", "Share", "Gallery")
        // The reel job is expected to end with a toast that begins with Error.
        until(60_000) { ShadowToast.getTextOfLatestToast()?.startsWith("Error") == true }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ExportException"))
        // The selected pages were rendered as 1920 px high JPEGs for the reel.
        listOf("0.jpg", "1.jpg").forEach {
            // 0.jpg and 1.jpg are the two selected pages, in order.
            assertEquals(1920, BitmapFactory.decodeFile(File(context.cacheDir, it).path).height)
        }
        // Waits for the progress text to disappear, so no part of the job is still running when
        // the test ends.
        until { compose.onAllNodesWithText("Exporting... please wait").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun finishedReelIsSavedToTheGalleryAndSharedAsAVideo() {
        // The bundled ending clip is copied into the cache to serve as the finished reel.
        val reel = File(context.cacheDir, "reel.mp4")
        context.assets.open("ending/komikus.mp4").use { input -> reel.outputStream().use { input.copyTo(it) } }
        open(savedBook("a")).onActivity { activity ->
            val uri = saveReelsToGallery(activity, "Book", reel)!!
            assertEquals(listOf("video/mp4"), query(uri, MediaStore.Video.Media.MIME_TYPE))
            assertArrayEquals(reel.readBytes(), context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

            // Sharing to INSTAGRAM starts a chooser that wraps a send intent pinned to that
            // package.
            shareGeneratedReel(activity, reel, ShareChoice.INSTAGRAM)
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("video/mp4", send.type)
            assertEquals("com.instagram.android", send.`package`)
            val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // The shared stream goes through the app's provider authority and reads back through
            // the content resolver.
            assertEquals("com.comicmaker.provider", stream.authority)
            assertArrayEquals(reel.readBytes(), context.contentResolver.openInputStream(stream)!!.use { it.readBytes() })
        }
    }
}

/** Robolectric has no PDF writer: pages draw on bitmaps, and writeTo lists the finished pages. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * Holds the PageInfo of each finished page in finish order; writeTo prints them.
     */
    private val pages = mutableListOf<PdfDocument.PageInfo>()
    /**
     * The page that has been started and not yet finished, or null when there is none.
     */
    private var open: PdfDocument.Page? = null

    /**
     * Page has no public constructor, so ReflectionHelpers builds one over a canvas on a bitmap of
     * the page's size, and the app draws on it as usual.
     */
    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page = ReflectionHelpers.callConstructor(
        PdfDocument.Page::class.java,
        ClassParameter.from(Canvas::class.java, Canvas(createBitmap(info.pageWidth, info.pageHeight))),
        ClassParameter.from(PdfDocument.PageInfo::class.java, info),
    ).also { open = it }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages += page.info
        open = null
    }

    /**
     * Writes a header, one MediaBox line per finished page and an end marker. The output is not a
     * readable PDF, only text the tests search.
     */
    @Implementation
    fun writeTo(out: OutputStream) = out.write(
        ("%PDF-1.4\n" + pages.joinToString("") { "<< /Type /Page /MediaBox [0 0 ${it.pageWidth} ${it.pageHeight}] >>\n" } + "%%EOF\n").toByteArray()
    )

    // As on a device, a document refuses to close while a page is unfinished.
    @Implementation
    fun close() = check(open == null) { "Current page not finished!" }
}
