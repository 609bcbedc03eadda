/*
 * Robolectric tests of editor rules that need no full user flow: which panel a canvas tap selects,
 * how a picture is cover-fitted and clipped into its panel, how a callout is clipped, how artistic
 * effects are stored and applied, and how the bottom menu and the text colour sheet respond. One
 * test launches EditorActivity with a small hand-built layout. The others draw straight into
 * bitmaps or show a single composable in a bare ComponentActivity through show. Every Compose
 * lookup goes through the empty compose rule, which acts on whichever activity a test has started.
 */
package com.belnolor.comicmaker

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.Typeface
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.core.graphics.createBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnolor.comicmaker.helper.calloutDrawer
import com.belnolor.comicmaker.helper.getArtisticImages
import com.belnolor.comicmaker.models.ArtisticEffect
import com.belnolor.comicmaker.models.CalloutModel
import com.belnolor.comicmaker.models.CartoonEffect
import com.belnolor.comicmaker.models.DrawParams
import com.belnolor.comicmaker.models.HalftoneDotsEffect
import com.belnolor.comicmaker.models.ImageDrawParam
import com.belnolor.comicmaker.models.LineArtEffect
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.models.MangaPanel
import com.belnolor.comicmaker.models.NoneEffect
import com.belnolor.comicmaker.models.OilPaintingEffect
import com.belnolor.comicmaker.models.PanelPoint
import com.belnolor.comicmaker.ui.compose.EditSelectedMenuTypes
import com.belnolor.comicmaker.ui.compose.EditorMenuItems
import com.belnolor.comicmaker.ui.compose.PageEditorBottomNavigation
import com.belnolor.comicmaker.ui.compose.TextConfigBottomSheet
import com.belnolor.comicmaker.ui.screens.canvases.drawManga
import com.belnolor.comicmaker.ui.screens.canvases.drawScopeToBitmap
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The rules the page editor's jobs rest on: panel hit-testing, cover-fit, effect dispatch, menus and the text colour sheet. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp") // wider than 320dp, a dialog with a text field never idles (robolectric#8460)
class EditorRulesTest {
    /**
     * Empty rule: it owns no activity, so each test starts its own, by ActivityScenario or by
     * show, and the rule's finders and clock act on that one.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Builds an axis-aligned rectangle on the layout's 0–10 grid, corners in clockwise screen
     * order from the top left; square(1, 2f, 6f) spans 2 to 6 on both axes, and bottom lets the
     * lower edge differ from to.
     */
    private fun square(index: Int, from: Float, to: Float, bottom: Float = to) = MangaPanel(index, true,
        listOf(PanelPoint(from, from), PanelPoint(to, from), PanelPoint(to, bottom), PanelPoint(from, bottom)))

    @Test
    fun tapsCycleOverlappingPanelsToggleTheSelectedOneAndClearOutside() {
        val app = ApplicationProvider.getApplicationContext<KomikusApplication>()
        // Marks the editor walkthrough as seen so the editor starts as it does after the
        // walkthrough, with panel 0 preselected; commit writes it before the activity reads it.
        app.getSharedPreferences("user_activity", 0).edit().putBoolean("wk_editor", true).commit()
        // Panel 0 covers the page down to y = 8; panel 1 lies inside it.
        val layout = MangaLayout(id = "t", name = "t", aspect_ratio = "9:16",
            panels = listOf(square(0, 0f, 10f, bottom = 8f), square(1, 2f, 6f)))
        lateinit var activity: EditorActivity
        ActivityScenario.launch<EditorActivity>(Intent(app, EditorActivity::class.java)
            .putExtra("layout_model", Gson().toJson(layout))).onActivity { activity = it }
        // Waits until a Save label is composed, as the sign that the editor screen is up and the
        // canvas can be found.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Save").fetchSemanticsNodes().isNotEmpty() }
        // Idles the main looper first so that state changes posted by the last tap have landed
        // before selectedPanel is read.
        val selected = { shadowOf(Looper.getMainLooper()).idle(); activity.viewModel.state.selectedPanel }
        // The canvas is the node whose size equals the view model's canvasSize; fx and fy are
        // fractions of it, so with the 0–10 grid spread over the canvas, 0.4 lands at (4, 4).
        val tap = { fx: Float, fy: Float ->
            compose.onNode(SemanticsMatcher("canvas") { it.size == activity.viewModel.state.canvasSize })
                .performTouchInput { click(Offset(width * fx, height * fy)) }
            compose.mainClock.advanceTimeBy(500) // past the double-tap timeout
        }

        assertEquals(0, selected()) // preselected once the walkthrough is done
        // (4, 4) lies in both panels: a tap while panel 0 is selected moves to the other panel
        // under the point, 1, and the next tap cycles back to 0.
        tap(0.4f, 0.4f)
        assertEquals(1, selected())
        tap(0.4f, 0.4f)
        assertEquals(0, selected())
        // (8, 7) lies only in panel 0, which is selected, so the tap clears the selection and the
        // following tap selects it again.
        tap(0.8f, 0.7f)
        assertNull(selected())
        tap(0.8f, 0.7f)
        assertEquals(0, selected())
        // (5, 9) is below panel 0's lower edge at y = 8, outside every panel, so the selection
        // clears.
        tap(0.5f, 0.9f)
        assertNull(selected())
    }

    @Test
    fun pictureCoversItsPanelKeepingTheCentreAndIsClippedToIt() {
        val red = Color.RED; val green = Color.GREEN; val blue = Color.BLUE
        // Quarters along the long side: red, green, green, blue.
        fun quartered(w: Int, h: Int) = createBitmap(w, h).apply {
            for (x in 0 until w) for (y in 0 until h) {
                // For an 80×40 picture q = 4·x/80, so x 0–19 is red, 20–59 green and 60–79 blue.
                val q = 4 * (if (w > h) x else y) / maxOf(w, h)
                setPixel(x, y, if (q == 0) red else if (q == 3) blue else green)
            }
        }
        // One panel from 2 to 8 on a 100×100 page covers pixels 20 to 80, a 60×60 square.
        val layout = MangaLayout(id = "c", name = "c", aspect_ratio = "1:1", panels = listOf(square(0, 2f, 8f)))
        for (picture in listOf(quartered(80, 40), quartered(40, 80))) {
            // Covering 60×60 with the 80×40 picture scales it by 1.5 to 120×60, centred, cutting
            // 30 px from each end; red (0–30) and blue (90–120) fall wholly outside, so only green
            // shows. The 40×80 picture is the same case turned on its side.
            val page = drawScopeToBitmap(100, 100) {
                drawManga(layout, mapOf(0 to picture), emptyMap(), emptyMap(), emptyMap(), callouts = emptyList(),
                    selectedCallout = null, texts = emptyList(), font = Typeface.DEFAULT, isExport = true,
                    popImages = emptyMap(), pageColor = androidx.compose.ui.graphics.Color.White)
            }
            // Samples near each panel edge and along each side; red or blue here would mean the
            // picture was not centred or not scaled to cover.
            for (p in listOf(25, 50, 75)) {
                assertEquals(green, page.getPixel(p, 25)); assertEquals(green, page.getPixel(25, p))
                assertEquals(green, page.getPixel(p, 75)); assertEquals(green, page.getPixel(75, p))
            }
            // (10, 50) is left of the panel and (50, 90) below it, so the picture must not reach
            // them and the white page colour stays.
            assertEquals(Color.WHITE, page.getPixel(10, 50)); assertEquals(Color.WHITE, page.getPixel(50, 90))
        }
    }

    @Test
    fun calloutClippedInItsPanelIsCutAtThePanelEdge() {
        // createBitmap starts fully transparent; the clip path is the top-left 50×50 quarter, so
        // (40, 40) is inside it and (60, 60) outside.
        val page = createBitmap(100, 100)
        val square = """<svg xmlns="http://www.w3.org/2000/svg" width="100" height="100"><rect width="100" height="100" fill="#000000"/></svg>"""
        Canvas(page).calloutDrawer(ApplicationProvider.getApplicationContext(), CalloutModel(calloutSVG = square, drawParams = DrawParams(size = 1f)),
            Path().apply { addRect(0f, 0f, 50f, 50f, Path.Direction.CW) })
        assertEquals(Color.BLACK, page.getPixel(40, 40))
        assertEquals(Color.TRANSPARENT, page.getPixel(60, 60))
    }

    @Test
    fun eachEffectRoundTripsThroughItsStoredFormAndReachesTheRenderedPicture() = runBlocking {
        val effects = listOf(LineArtEffect(100, 2f), CartoonEffect(60, 4), HalftoneDotsEffect(5, 2f, 30f), OilPaintingEffect(3, 20))
        // Pins the stored type code each effect converts to, in the list's order.
        assertEquals(listOf(812, 811, 813, 815), effects.map { it.toArtisticEffect()!!.type })
        // Reading artEffect back must give an equal effect, parameters included.
        effects.forEach { assertEquals(it, it.toArtisticEffect()!!.artEffect) }
        assertNull(NoneEffect().toArtisticEffect())
        assertTrue(ArtisticEffect(800).artEffect is NoneEffect)

        val picture = createBitmap(40, 40).apply { eraseColor(Color.rgb(128, 128, 128)) }
        // Panel 0 asks for halftone dots, panel 1 sets only artStyle and panel 2 has no draw
        // params; only panel 0 may come back as a new bitmap, changed somewhere on its diagonal,
        // while 1 and 2 must be the very same instance.
        val out = getArtisticImages(mapOf(0 to picture, 1 to picture, 2 to picture), mapOf(
            0 to ImageDrawParam(artisticEffect = effects[2].toArtisticEffect()),
            1 to ImageDrawParam(artStyle = "sketch"),
        ), null)
        assertNotSame(picture, out[0])
        assertTrue((0 until 40).any { out.getValue(0).getPixel(it, it) != picture.getPixel(it, it) })
        assertSame(picture, out[1])
        assertSame(picture, out[2])
    }

    /**
     * Sets the content on a freshly set-up bare ComponentActivity, so one composable can be tested
     * on its own; the empty compose rule then finds its nodes.
     */
    private fun show(content: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)

    @Test
    fun aMenuItemWithChildrenOpensItsSubmenu() {
        show {
            PageEditorBottomNavigation(EditSelectedMenuTypes.MAIN, listOf(EditorMenuItems(R.string.rotate, onClick = {},
                childMenus = listOf(EditorMenuItems(R.string.position, onClick = {})))), changeToMainMenu = {})
        }
        compose.onNodeWithText("Rotate").performClick()
        compose.onNodeWithText("Position").assertExists()
    }

    /**
     * Returns the colour int onApply received when the sheet is applied untouched, or 0 if onApply
     * never ran; the click is sent as the OnClick semantics action, not as a touch.
     */
    private fun appliedTextColor(initial: androidx.compose.ui.graphics.Color): Int {
        var applied = 0
        show { TextConfigBottomSheet(initialColor = initial, onDismiss = {}, onApply = { color, _, _, _ -> applied = color }) }
        compose.onNodeWithText("Apply Changes").performSemanticsAction(SemanticsActions.OnClick)
        return applied
    }

    @Test
    fun textConfigSheetAppliesABrightColourUnchanged() {
        assertEquals(Color.RED, appliedTextColor(androidx.compose.ui.graphics.Color.Red))
    }

    @Test
    fun textConfigSheetKeepsAGrayColourGray() {
        val applied = appliedTextColor(androidx.compose.ui.graphics.Color.Gray)
        // Equal red, green and blue channels mean the colour stayed grey with no tint added.
        assertTrue(Color.red(applied) == Color.green(applied) && Color.green(applied) == Color.blue(applied))
    }
}
