/*
 * Exercises the app's background work under Robolectric against a LocalServer copy of
 * stubs/server: template downloads, the Home banner, the inactivity notification, ad slots and
 * analytics lines. Each server test first calls startServer, which copies the stub files into a
 * temporary folder, points remote_config.json at the running port and activates Firebase Remote
 * Config from it. stopServer later empties that config, since Remote Config state carries over
 * from test to test. App-level tests go through launchApp, which seeds the thumbnail caches before
 * MainActivity starts and moves the compose clock past the splash. Results are read back from
 * SharedPreferences, files under filesDir, ShadowLog and the shadow NotificationManager.
 */
package com.belnolor.comicmaker

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.belnolor.comicmaker.helper.loadLayoutsFromAssets
import com.belnolor.comicmaker.remote.RemoteAssetsHelper
import com.belnolor.comicmaker.services.InactivityWorker
import com.belnolor.comicmaker.ui.compose.BannerFullAd
import com.belnolor.comicmaker.ui.compose.logAdPaid
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import stubs.LocalServer

/** Issue 8: template update, banner, inactivity reminder, ads and analytics, served by LocalServer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundJobsTest {
    /**
     * An empty compose rule hosts no content of its own; it attaches to whichever activity the
     * test launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Holds the per-test copy of the stub server, which JUnit deletes after each test.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Only startServer sets this field. editServed and cacheThumbnails read it, so startServer
     * must run before either of them.
     */
    private lateinit var root: File
    /**
     * Stays null in tests that never start a server, and stopServer then skips the config reset.
     */
    private var server: LocalServer? = null
    /**
     * The update saves this value. It reads 0 until an update succeeds, and the tests expect 1
     * after the stub index is fetched.
     */
    private fun templateVersion() =
        context.getSharedPreferences("template_pref", Context.MODE_PRIVATE).getLong("template_layout_version", 0L)
    /**
     * The wk_home, wk_editor and last_open_time entries are written here before launch to steer
     * what the app does.
     */
    private val userActivity get() = context.getSharedPreferences("user_activity", Context.MODE_PRIVATE)

    /** A copy of stubs/server with its addresses pointed at a free port; the remote config activated from it. */
    private fun startServer() {
        root = tmp.newFolder("server")
        File("stubs/server").copyRecursively(root)
        val running = LocalServer(root).also { it.start(); server = it }
        // The stub config names a fixed address. It is rewritten to this server's base URL before
        // any fetch; otherwise the app would call a port nothing listens on.
        editServed("remote_config.json") { it.replace("http://127.0.0.1:8765/", running.url("")) }
        // Set before activateRemoteConfig, which fetches from this address.
        System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, running.url("remote_config.json"))
        activateRemoteConfig()
    }

    private fun editServed(path: String, edit: (String) -> String) =
        File(root, path).run { writeText(edit(readText())) }

    private fun activateRemoteConfig() {
        val task = FirebaseRemoteConfig.getInstance().fetchAndActivate()
        // Polls the task every 10 ms on the test thread until it has finished, whether it
        // succeeded or not.
        while (!task.isComplete) Thread.sleep(10)
        assertTrue("remote config fetch: ${task.exception}", task.isSuccessful)
    }

    /** Leaves the shared remote config empty for the next test, then stops the server. */
    @After
    fun stopServer() {
        // Only tests that started a server reach this block. Their config is emptied to {} and
        // fetched again, so the next test starts with no values.
        server?.let {
            editServed("remote_config.json") { "{}" }
            activateRemoteConfig()
            it.stop()
        }
        System.clearProperty(FirebaseRemoteConfig.URL_PROPERTY)
    }

    /** Starts the app as a user does and waits out the 3 s splash. */
    private fun launchApp(): ActivityScenario<MainActivity> {
        // Must run before the launch, so the cache files already exist when the layout cards first
        // look for them.
        cacheThumbnails()
        return ActivityScenario.launch(MainActivity::class.java).also {
            // The clock moves 500 ms beyond the splash, so its delay has passed before
            // waitForIdle.
            compose.mainClock.advanceTimeBy(3_500)
            compose.waitForIdle()
        }
    }

    /** Cached previews, so the layout cards (Home, Templates) ask their fixed thumbnail host for nothing. */
    private fun cacheThumbnails() = (context.assets.list("layouts")!! + File(root, "templates").list()!!).forEach { name ->
        File(context.cacheDir, "thumb_${name.removeSuffix(".json")}.jpg").outputStream().use {
            // Names come from the bundled assets/layouts and from the served templates folder,
            // which reads root. For example, 101.json becomes thumb_101.jpg, holding a 9 by 16
            // image.
            Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
    }

    /**
     * Every wait in this class shares a 15 s limit; compose.waitUntil throws when the limit runs
     * out.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000, condition)

    // --- Template update (job 27) ---

    @Test
    fun templateUpdateFromTheServerShowsInTemplatesTabAndTheSavedVersionStopsASecondFetch() {
        startServer()
        // Only wk_home is set here. The ad test shows that with this flag alone the ad slots stay
        // empty.
        userActivity.edit().putBoolean("wk_home", true).commit()
        val layoutsDir = File(context.filesDir, "layouts")
        launchApp()
        // MainActivity.checkRemoteAssets runs the update in the background.
        waitFor { templateVersion() == 1L }
        // The update is expected to save exactly the two served templates under their own file
        // names.
        assertEquals(setOf("101.json", "102.json"), layoutsDir.list()!!.toSet())
        // Template 101 exists only on the server, so finding it here shows that
        // loadLayoutsFromAssets also reads the downloaded folder.
        val added = loadLayoutsFromAssets(context).single { it.id == "101" }
        assertEquals("Two Columns" to 2, added.name to added.panels.size)

        compose.onNodeWithText("TEMPLATES").performClick()
        // runCatching turns a failed assertExists into false, so the wait keeps retrying until the
        // card appears.
        waitFor { runCatching { compose.onNodeWithContentDescription("Two Columns").assertExists() }.isSuccess }
        // Its star logs one analytics line.
        ShadowLog.clear()
        // The star is the clickable node whose parent has a child described as Two Columns. The
        // unmerged tree is searched because there that child is still a separate node.
        compose.onNode(hasClickAction() and hasParent(hasAnyChild(hasContentDescription("Two Columns"))), useUnmergedTree = true)
            .performClick()
        assertEquals(listOf("favorite_layouts {layout_id=101}"), ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg })

        // The folder is deleted and the update run again. Because version 1 is saved, nothing is
        // downloaded and the folder is not recreated.
        layoutsDir.deleteRecursively()
        runBlocking { RemoteAssetsHelper(context).checkAndUpdateTemplates() }
        assertFalse("the saved version fetches nothing", layoutsDir.exists())
    }

    @Test
    fun templateNameOutsideTheLayoutsFolderIsRefusedAndTheRestStillLoads() {
        startServer()
        // escape.json holds valid template content, so only its path decides whether it is
        // refused.
        File(root, "escape.json").writeText(File(root, "templates/101.json").readText())
        // The index now lists a name with ../, which would resolve outside layouts, followed by a
        // normal name.
        editServed("template_index.json") { """{"templates": ["../escape.json", "101.json"]}""" }
        runBlocking { RemoteAssetsHelper(context).checkAndUpdateTemplates() }
        // filesDir/escape.json is where ../escape.json would land if it were resolved from
        // filesDir/layouts.
        assertFalse(File(context.filesDir, "escape.json").exists())
        assertTrue(File(context.filesDir, "layouts/101.json").exists())
        // The version is still saved even though one entry was refused.
        assertEquals(1L, templateVersion())
    }

    // --- Banner (job 4) ---

    @Test
    fun homeShowsTheBannerDownloadedFromTheServer() {
        startServer()
        userActivity.edit().putBoolean("wk_home", true).commit()
        launchApp()
        waitFor { runCatching { compose.onNodeWithContentDescription("banner").assertExists() }.isSuccess }
        // The download keeps two banner files, numbered from 0.
        assertEquals(setOf("banner_0.png", "banner_1.png"), File(context.filesDir, "banner").list()!!.toSet())
    }

    @Test
    fun bannerIsKeptWhileRevIsUnchangedAndDownloadedAgainWhenItChanges() {
        startServer()
        val helper = RemoteAssetsHelper(context)
        // The local copy of the first banner. Its top-left pixel shows which served image it came
        // from.
        val kept = File(context.filesDir, "banner/banner_0.png")
        fun keptColor() = BitmapFactory.decodeFile(kept.path).getPixel(0, 0)
        assertNotNull(runBlocking { helper.fetchBannerWithFallback() })
        val first = keptColor()
        // The first fetch copies the served banner_0.png.
        assertEquals(BitmapFactory.decodeFile(File(root, "banner/banner_0.png").path).getPixel(0, 0), first)

        // The served banner_0 now holds banner_1's image, so any new download would change the
        // kept pixel.
        File(root, "banner/banner_1.png").copyTo(File(root, "banner/banner_0.png"), overwrite = true)
        assertNotNull(runBlocking { helper.fetchBannerWithFallback() })
        assertEquals("same rev: the kept banner", first, keptColor())

        // Raising rev in the served config and activating it is what makes the helper download
        // again.
        editServed("remote_config.json") { it.replace("\"rev\": 1", "\"rev\": 2") }
        activateRemoteConfig()
        assertNotNull(runBlocking { helper.fetchBannerWithFallback() })
        assertEquals("new rev: downloaded again", Color.rgb(40, 120, 230), keptColor())
    }

    // --- Inactivity reminder (job 29) ---

    private fun runInactivityWorker(lastOpenAgoMillis: Long): List<*> {
        // The test backdates the last open by the given amount. The worker is expected to compare
        // it with the current time.
        userActivity.edit().putLong("last_open_time", System.currentTimeMillis() - lastOpenAgoMillis).commit()
        // doWork is called directly on a built worker, so no WorkManager scheduling takes part.
        val result = runBlocking { TestListenableWorkerBuilder<InactivityWorker>(context).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        // Returns every notification posted through the NotificationManager, so the caller can
        // count and inspect them.
        return shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    }

    @Test
    fun inactivityWorkerRemindsAfterTwoDaysAway() {
        val posted = runInactivityWorker(TimeUnit.DAYS.toMillis(2))
        assertEquals(1, posted.size)
        val extras = (posted.single() as android.app.Notification).extras
        // The title is read from the standard android.title extra.
        assertEquals(context.getString(R.string.inactivity_title), extras.getString("android.title"))
    }

    @Test
    fun inactivityWorkerStaysSilentAnHourAfterAnOpen() {
        assertTrue(runInactivityWorker(TimeUnit.HOURS.toMillis(1)).isEmpty())
    }

    // --- Ads and analytics (job 30) ---

    private inline fun <reified V : View> views(scenario: ActivityScenario<MainActivity>): List<V> {
        lateinit var root: View
        // onActivity runs the block on the main thread before returning, so root is set when
        // views(root) reads it.
        scenario.onActivity { root = it.window.decorView }
        return views(root)
    }

    private inline fun <reified V : View> views(root: View): List<V> {
        val all = mutableListOf(root)
        var i = 0
        // A breadth-first walk: children are appended to the list while i moves through it, so
        // every descendant of root is visited once without recursion.
        while (i < all.size) (all[i++] as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { all += g.getChildAt(it) } }
        // Because the type is reified, subclasses of V match as well.
        return all.filterIsInstance<V>()
    }

    @Test
    fun adSlotsStayEmptyUntilBothWalkthroughsAreDone() {
        startServer()
        userActivity.edit().putBoolean("wk_home", true).commit()
        val scenario = launchApp()
        // The downloaded "101" makes three 2-panel templates, enough for a grid ad slot.
        waitFor { templateVersion() == 1L }
        compose.onNodeWithText("TEMPLATES").performClick()
        waitFor { runCatching { compose.onNodeWithContentDescription("Two Columns").assertExists() }.isSuccess }
        // With only wk_home set, the template grid must hold no native ad.
        assertTrue(views<NativeAdView>(scenario).isEmpty())
        compose.onNodeWithText("HOME").performClick()
        compose.waitForIdle()
        assertTrue(views<AdView>(scenario).isEmpty())

        // The editor walkthrough finishes: both tabs, entered again, show the stand-in's ads.
        userActivity.edit().putBoolean("wk_editor", true).commit()
        // Leaving each tab and entering it again makes it read the walkthrough flags anew.
        compose.onNodeWithText("TEMPLATES").performClick()
        waitFor { views<NativeAdView>(scenario).isNotEmpty() }
        assertEquals("Ad", (views<NativeAdView>(scenario).single().headlineView as TextView).text.toString())
        compose.onNodeWithText("HOME").performClick()
        // The banner AdView can exist before anything loads into it, so the wait is for a child
        // view, not for the view itself.
        waitFor { views<AdView>(scenario).any { it.childCount > 0 } }
        assertEquals("Ad", (views<AdView>(scenario).single().getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun paidAdEventReachesAnalyticsAsOneLine() {
        ShadowLog.clear()
        // AdValue carries its value in micros, so 2,500,000 micros is logged as 2.5. Precision 1
        // and USD pass through unchanged.
        FirebaseAnalytics.getInstance(context).logAdPaid("banner_ad_paid", AdValue(1, "USD", 2_500_000))
        val lines = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertEquals(listOf("ad_impression {ad_impression=2.5, ad_type=banner_ad_paid, currency=USD, precision=1}"), lines)
    }

    @Test
    fun fullWidthBannerFitsAPortraitPhone() {
        startServer()
        // Both walkthrough flags are true, so the ad slot is allowed to fill.
        userActivity.edit().putBoolean("wk_home", true).putBoolean("wk_editor", true).commit()
        // A bare ComponentActivity hosts only the composable, without MainActivity's screens.
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        host.setContent { BannerFullAd(page = "editor") }
        compose.waitForIdle()
        val ad = views<AdView>(host.window.decorView).single()
        // The loaded banner view must be no wider than the AdView that holds it at the default
        // phone width.
        assertTrue(ad.getChildAt(0).width <= ad.width)
    }
}
