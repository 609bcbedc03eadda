/*
 * Drives MainActivity through its start-up jobs: the splash, the four tabs, templates and
 * favourites, the walkthrough, deep links and the project tab. A local server from stubs/server
 * stands in for remote hosts, and Remote Config is pointed at its remote_config.json. Each test
 * goes through launch, which closes the earlier scenario, clears what onCreate started and by
 * default advances 3.1 s of test clock past the splash. Activities the app starts are not run; the
 * helpers read Robolectric's queue of started intents and check their target class and extras.
 */
package com.belnolor.comicmaker

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.net.toUri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.belnolor.comicmaker.helper.getMangaBookProjects
import com.belnolor.comicmaker.helper.loadLayoutsFromAssets
import com.belnolor.comicmaker.helper.saveBookProject
import com.belnolor.comicmaker.helper.saveProject
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.models.MangaProjectData
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import stubs.LocalServer

/** Jobs 1-7 from MainActivity as launched, with the local stubs server standing in for the hosts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Started before each test and stopped after it.
     */
    private val server = LocalServer(File("stubs/server"))
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startServer() {
        server.start()
        // The property named by FirebaseRemoteConfig.URL_PROPERTY is set to the stub's
        // remote_config.json URL before any activity starts.
        System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, server.url("remote_config.json"))
    }

    @After
    fun stop() {
        scenario?.close()
        server.stop()
        // WorkManager's instance is static: drop it, so that the next test's KomikusApplication sets
        // it up afresh, as on a fresh start.
        WorkManagerTestInitHelper.closeWorkDatabase()
        WorkManagerImpl.setDelegate(null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
    }

    /**
     * Marks the home walkthrough as seen so launches go straight to the tabs; commit writes it
     * before MainActivity reads it.
     */
    private fun walkthroughSeen() =
        app.getSharedPreferences("user_activity", Context.MODE_PRIVATE).edit().putBoolean("wk_home", true).commit()

    /** Launches MainActivity with [intent]; past the 3 s splash unless told otherwise. */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java), pastSplash: Boolean = true) {
        // Closing the earlier scenario first makes each launch start from a new MainActivity.
        scenario?.close()
        scenario = ActivityScenario.launch(intent)
        compose.waitForIdle()
        // What onCreate started (the notification permission request) is not under test.
        shadowOf(app).clearNextStartedActivities()
        if (pastSplash) splash()
    }

    private fun splash() {
        // 3.1 s of test clock, just past the 3 s splash, then idle so the tabs are composed.
        compose.mainClock.advanceTimeBy(3_100)
        compose.waitForIdle()
    }

    private fun click(label: String) = compose.onNodeWithText(label).performClick()

    private fun waitFor(text: String): SemanticsNodeInteraction {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(text)
    }

    /**
     * Pops the next started intent, so each call consumes one; fails if nothing was started or it
     * targets another class.
     */
    private fun assertOpened(activity: Class<*>): Intent {
        val started = shadowOf(app).nextStartedActivity
        assertEquals(activity.name, started?.component?.className)
        return started
    }

    private fun assertOpensLayout(id: String) {
        val json = assertOpened(EditorActivity::class.java).getStringExtra("layout_model")
        assertEquals(id, Gson().fromJson(json, MangaLayout::class.java).id)
    }

    /**
     * Peeks rather than pops, so it fails if any intent is still queued.
     */
    private fun assertOpenedNothing() = assertNull(shadowOf(app).peekNextStartedActivity())

    @Test
    fun splashThenTheFourTabsEachWithItsOwnContent() {
        walkthroughSeen()
        launch(pastSplash = false)
        // Before the splash time passes, the splash text shows and no HOME tab exists yet.
        compose.onNodeWithText("MINI COMIC", substring = true).assertExists()
        assertTrue(compose.onAllNodes(hasText("HOME")).fetchSemanticsNodes().isEmpty())
        splash()

        compose.onNodeWithText("HOME").assertIsSelected()
        compose.onNodeWithText("Turn Your Imagination Into Manga").assertExists()
        compose.onNodeWithText("Start Now").performScrollTo().performClick()
        // Start Now opens the book editor with add-new-project as the project id.
        assertEquals("add-new-project", assertOpened(MangaEditorActivity::class.java).getStringExtra("project_id"))
        // "See all" of the recommended layouts switches to the Templates tab.
        waitFor(app.getString(R.string.see_all)).performScrollTo().performClick()
        compose.onNodeWithText("TEMPLATES").assertIsSelected()
        compose.onNodeWithContentDescription("Two Rows").assertExists()

        click("PROJECT")
        compose.onNodeWithText("PROJECT").assertIsSelected()
        waitFor("Standalone Pages (0)")
        click("SETTINGS")
        compose.onNodeWithText("SETTINGS").assertIsSelected()
        compose.onNodeWithText(app.getString(R.string.app_desc)).assertExists()
        compose.onNodeWithText(app.getString(R.string.project_note)).assertExists()
        click("HOME")
        compose.onNodeWithText("HOME").assertIsSelected()

        // KomikusApplication scheduled the daily check, and the resume stamped the open time.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("inactivity_check").get()
        assertEquals(1, work.size)
        assertTrue(app.getSharedPreferences("user_activity", Context.MODE_PRIVATE).getLong("last_open_time", 0) > 0)
    }

    @Test
    fun aTemplateTapOpensTheEditorAndAStarSurvivesARestart() {
        walkthroughSeen()
        launch()
        click("TEMPLATES")
        compose.onNodeWithContentDescription("Two Rows").performClick()
        assertOpensLayout("002")

        // Clicking the clickable node inside the Two Rows card stars it; the relaunch then shows
        // whether the star was stored.
        compose.onNode(hasClickAction() and hasAnyAncestor(hasContentDescription("Two Rows"))).performClick()
        launch()
        click("TEMPLATES")
        // With a favorite stored, the tab opens on Favorites, which holds only the starred layout.
        assertEquals(2, compose.onAllNodes(hasText("Favorites")).fetchSemanticsNodes().size)
        compose.onNodeWithContentDescription("Two Rows").assertExists()
        // Slanted Split is another bundled layout, left unstarred, so Favorites must not list it.
        compose.onNodeWithContentDescription("Slanted Split").assertDoesNotExist()
    }

    @Test
    fun walkthroughFinishOpensLayout004AndDoesNotComeBack() {
        // No walkthroughSeen here, so the home walkthrough starts at step 0.
        launch()
        compose.onNodeWithText(app.getString(R.string.wo_step_0)).assertExists()
        click("Next")
        compose.onNodeWithText(app.getString(R.string.wo_step_1)).assertExists()
        click("Previous")
        compose.onNodeWithText(app.getString(R.string.wo_step_0)).assertExists()
        click("Next")
        click("Next")
        compose.onNodeWithText(app.getString(R.string.wo_step_2)).assertExists()
        // Reaching the last step opens nothing; only its create button does.
        assertOpenedNothing()
        click(app.getString(R.string.create_new_manga))
        assertOpensLayout("004")
        compose.onNodeWithText("Skip").assertDoesNotExist()

        // Finishing stored the walkthrough as seen, so the next launch shows the tabs straight
        // away with no walkthrough.
        launch()
        compose.onNodeWithText("HOME").assertExists()
        compose.onNodeWithText("Skip").assertDoesNotExist()
        assertOpenedNothing()

        // Skip ends the walkthrough at once too.
        app.getSharedPreferences("user_activity", 0).edit().putBoolean("wk_home", false).commit()
        launch()
        click("Skip")
        assertOpensLayout("004")
        compose.onNodeWithText(app.getString(R.string.wo_step_0)).assertDoesNotExist()
    }

    @Test
    fun aDeepLinkOpensAKnownLayoutAndNothingElse() {
        walkthroughSeen()
        val main = Intent(app, MainActivity::class.java)
        // Cold: after the splash, from the data or from the extra "dl".
        launch(Intent(main).setData("komikus://open?id=003".toUri()), pastSplash = false)
        assertOpenedNothing()
        splash()
        assertOpensLayout("003")
        // Id 999 names no bundled layout, so nothing opens.
        launch(Intent(main).putExtra("dl", "https://komikus.example/open?id=999"))
        assertOpenedNothing()

        // Warm: through onNewIntent, at once.
        launch()
        // onNewIntent runs inside onActivity, and the layout must open at once, with no splash
        // wait.
        scenario!!.onActivity { activity ->
            val instrumentation = InstrumentationRegistry.getInstrumentation()
            instrumentation.callActivityOnNewIntent(activity, Intent(main).putExtra("dl", "https://komikus.example/open?id=005"))
            assertOpensLayout("005")
            // A non-numeric id matches no layout and opens nothing.
            instrumentation.callActivityOnNewIntent(activity, Intent(main).setData("komikus://open?id=nope".toUri()))
            assertOpenedNothing()
        }
    }

    @Test
    fun savedPageAndBookShowOnTheProjectTabAndTheBookIsDeletedAfterConfirmation() {
        walkthroughSeen()
        val layout = loadLayoutsFromAssets(app).first { it.id == "004" }
        // One page is saved on its own and also placed in both books; My book holds it twice, so
        // its card reads (2).
        val page = MangaProjectData(id = "page-1", layout = layout)
        // The helpers show a Toast on Dispatchers.Main: run it in place on this thread.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        try {
            // updatedAt 1 and 2 make Moon Cat the newer book, which the project tab lists first.
            runBlocking {
                saveProject(
                    app, layout, page, emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap(),
                    emptyMap(), emptyList(), Typeface.DEFAULT, Size(1080f, 1920f)
                )
                saveBookProject(app, MangaBookProjectData(title = "My book", manga = listOf(page, page), updatedAt = 1))
                saveBookProject(app, MangaBookProjectData(title = "Moon Cat", manga = listOf(page), updatedAt = 2))
            }
        } finally {
            Dispatchers.resetMain()
        }

        launch()
        click("PROJECT")
        waitFor("Standalone Pages (1)")
        // Tapping a book card opens the book editor with that book's id, read back from storage to
        // compare.
        waitFor("My book (2)").performClick()
        val bookId = runBlocking { getMangaBookProjects(app) }.first { it.title == "My book" }.id
        assertEquals(bookId, assertOpened(MangaEditorActivity::class.java).getStringExtra("project_id"))
        // The newer book stands first; once it is deleted, the card that takes its place shows its own count.
        compose.onNode(hasClickAction() and hasAnyAncestor(hasText("Moon Cat (1)"))).performClick()
        compose.onNodeWithText("Delete Project").assertExists()
        compose.onNodeWithText("Yes").performClick()
        // Deletion finishes asynchronously, so this waits until Moon Cat's card is gone before
        // checking what remains.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Moon Cat (1)")).fetchSemanticsNodes().isEmpty() }
        waitFor("Standalone Pages (1)")
        compose.onNodeWithText("My book (2)").assertExists()
        assertEquals(listOf("My book"), runBlocking { getMangaBookProjects(app) }.map { it.title })
    }
}
