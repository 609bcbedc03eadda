/*
 * Round-trips projects through the file-based storage: a single page through FileProjectRepository
 * and a book through the helper functions. Each test saves, loads back and compares field by
 * field, then deletes and checks that nothing is left. Main is swapped for a
 * StandardTestDispatcher around each test. runTest then drives the same scheduler, so the helpers'
 * Main work runs while the test waits.
 */
package com.belnolor.comicmaker

import android.app.Application
import android.graphics.Color
import android.graphics.Typeface
import androidx.compose.ui.geometry.Size
import androidx.core.graphics.createBitmap
import androidx.test.core.app.ApplicationProvider
import com.belnolor.comicmaker.data.repository.FileProjectRepository
import com.belnolor.comicmaker.helper.deleteMangaProject
import com.belnolor.comicmaker.helper.getBookProjectDirectory
import com.belnolor.comicmaker.helper.getMangaBookProjectWithID
import com.belnolor.comicmaker.helper.getMangaBookProjects
import com.belnolor.comicmaker.helper.saveBookProject
import com.belnolor.comicmaker.models.CalloutModel
import com.belnolor.comicmaker.models.DrawParams
import com.belnolor.comicmaker.models.ImageDrawParam
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.models.MangaPanel
import com.belnolor.comicmaker.models.MangaProjectData
import com.belnolor.comicmaker.models.PanelPoint
import com.belnolor.comicmaker.models.TextModel
import com.belnolor.comicmaker.ui.screens.canvases.LineSFX
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProjectFilesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    // The helpers show a Toast on Dispatchers.Main: run it on the test's own thread.
    @Before
    fun setMain() = Dispatchers.setMain(StandardTestDispatcher())

    @After
    fun resetMain() = Dispatchers.resetMain()

    /**
     * Two panels on the 0–10 grid: the top half, y 0 to 5, and the bottom half, y 5 to 10.
     */
    private val layout = MangaLayout(
        id = "002", name = "two", aspect_ratio = "9:16",
        panels = listOf(
            MangaPanel(0, true, listOf(PanelPoint(0f, 0f), PanelPoint(10f, 0f), PanelPoint(10f, 5f), PanelPoint(0f, 5f))),
            MangaPanel(1, true, listOf(PanelPoint(0f, 5f), PanelPoint(10f, 5f), PanelPoint(10f, 10f), PanelPoint(0f, 10f))),
        )
    )
    /**
     * A 10×10 white rectangle with a black stroke, stored as the callout's SVG.
     */
    private val svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\">" +
        "<rect width=\"10\" height=\"10\" style=\"fill:#FFFFFF;stroke:#000000\"/></svg>"

    @Test
    fun pageIsSavedAndLoadedBackWithEverythingOnIt() = runTest {
        val repo = FileProjectRepository(context)
        // Only panel 0 gets a picture while sfx and callouts sit on panel 1, so entries for both
        // panels must survive the save.
        val images = mapOf(0 to createBitmap(30, 20).apply { eraseColor(Color.RED) })
        val transforms = mapOf(0 to Triple(1.5f, 0.2f, -0.1f))
        val params = mapOf(0 to ImageDrawParam(scale = 1.2f, flipHorizontal = true))
        val sfx = mapOf(1 to LineSFX(centerX = 0.3f, intensity = 20, fade = false))
        val callouts = mapOf(1 to listOf(CalloutModel(calloutSVG = svg, drawParams = DrawParams(centerX = 0.7f))))
        val texts = listOf(TextModel(text = "Boom!", color = Color.BLUE))

        // Size(1080f, 1920f) is the canvas size passed with the page; the returned data must name
        // a thumbnail file that is not empty.
        val saved = repo.saveProject(
            layout, MangaProjectData(id = "page-1", backgroundColor = Color.YELLOW), images, emptyMap(),
            transforms, params, sfx, callouts, texts, Typeface.DEFAULT, Size(1080f, 1920f)
        )
        assertTrue(File(saved.thumbnailPath!!).length() > 0)

        // Each map and list must come back equal, so every field survives storage, the Triple
        // transforms and the background colour included.
        val loaded = repo.loadProject("page-1")!!
        assertEquals(layout, loaded.layout)
        assertEquals(transforms, loaded.transforms)
        assertEquals(params, loaded.imageDrawParams)
        assertEquals(sfx, loaded.sfx)
        assertEquals(callouts, loaded.callouts)
        assertEquals(texts, loaded.texts)
        assertEquals(Color.YELLOW, loaded.backgroundColor)
        // The picture is stored as a file and decoded again at its 30×20 size, with the red fill
        // intact at a sample pixel.
        val bitmap = repo.loadProjectImages(loaded).getValue(0)
        assertEquals(30 to 20, bitmap.width to bitmap.height)
        assertEquals(Color.RED, bitmap.getPixel(10, 10))

        // Deleting must remove the project record, its image file and its list entry.
        repo.deleteProject("page-1")
        assertNull(repo.loadProject("page-1"))
        assertFalse(File(loaded.images.getValue(0)).exists())
        assertTrue(repo.getProjectList().isEmpty())
    }

    @Test
    fun newBookIsSavedUnderAFreshIdAndFoundAgain() = runTest {
        val page = MangaProjectData(id = "p1", layout = layout)
        // The book carries no id of its own here; the returned id must differ from
        // add-new-project, and no file under that name may be written.
        val id = saveBookProject(context, MangaBookProjectData(title = "My book", manga = listOf(page)))

        assertNotEquals("add-new-project", id)
        assertFalse(File(getBookProjectDirectory(context), "add-new-project.json").exists())
        val found = getMangaBookProjectWithID(context, id)
        assertEquals(id, found.id)
        assertEquals("My book", found.title)
        assertEquals(listOf(page), found.manga)
        // The book list holds just this one book.
        assertEquals(listOf(id), getMangaBookProjects(context).map { it.id })

        // Saving again under its id keeps the one file.
        assertEquals(id, saveBookProject(context, found.copy(title = "Renamed")))
        // The rename replaced the stored book instead of adding a second one.
        assertEquals(listOf("Renamed"), getMangaBookProjects(context).map { it.title })

        // deleteMangaProject reports completion through a callback; awaiting the deferred keeps
        // the checks below from running before the deletion ends.
        val deleted = CompletableDeferred<Unit>()
        deleteMangaProject(context, found) { deleted.complete(Unit) }
        deleted.await()
        assertTrue(getMangaBookProjects(context).isEmpty())
        // After deletion, lookup by id does not throw but returns a book with no title.
        assertNull(getMangaBookProjectWithID(context, id).title)
    }
}
