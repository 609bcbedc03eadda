/*
 * Runs each artistic effect on small synthetic bitmaps under Robolectric's native graphics, then
 * checks single output pixels or counts of matching pixels. Inputs come from halves, which gives a
 * two-colour vertical seam, or from filled, which gives one flat colour. The Bitmap.count
 * extension reads every pixel once and counts those that pass a test. Each threshold, contrast,
 * dot size or brush size is tried once low and once high on the same input, so the effect is seen
 * both switching on and staying off.
 */
package com.belnolor.comicmaker

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.graphics.createBitmap
import com.belnolor.comicmaker.models.ArtisticEffect
import com.belnolor.comicmaker.models.EFFECT_CARTOON
import com.belnolor.comicmaker.models.HalftoneDotsEffect
import com.belnolor.comicmaker.models.LineArtEffect
import com.belnolor.comicmaker.models.OilPaintingEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArtEffectsTest {
    /**
     * The two colours differ in every channel. With level 2 each channel collapses to 0 or 255,
     * which the cartoon asserts below expect: red becomes (255, 0, 0) and cyan becomes (0, 255,
     * 255).
     */
    private val red = Color.rgb(200, 60, 90)
    private val cyan = Color.rgb(40, 200, 180)

    // Left half red, right half cyan: one vertical edge between x = 19 and x = 20.
    private fun halves(width: Int = 40, height: Int = 40): Bitmap = createBitmap(width, height).apply {
        for (y in 0 until height) for (x in 0 until width) setPixel(x, y, if (x < width / 2) red else cyan)
    }

    private fun filled(color: Int, size: Int = 60): Bitmap =
        createBitmap(size, size).apply { eraseColor(color) }

    /**
     * getPixels copies the whole bitmap into one IntArray with a stride equal to its width, so the
     * count covers every pixel exactly once.
     */
    private fun Bitmap.count(test: (Int) -> Boolean): Int {
        val px = IntArray(width * height)
        getPixels(px, 0, width, 0, 0, width, height)
        return px.count(test)
    }

    @Test
    fun cartoonPosterisesAndInksEdgesAboveTheThreshold() {
        // The parameters go in by name as floats. With edgeThreshold 80 the red-cyan step counts
        // as an edge.
        val cartoon = ArtisticEffect(EFFECT_CARTOON, mapOf("edgeThreshold" to 80f, "level" to 2f)).artEffect
        val out = cartoon.processBitmap(halves())
        assertEquals(Color.rgb(255, 0, 0), out.getPixel(5, 20))
        assertEquals(Color.rgb(0, 255, 255), out.getPixel(35, 20))
        // Both columns next to the seam are inked, so the line sits on both sides of it.
        assertEquals(Color.BLACK, out.getPixel(19, 20))
        assertEquals(Color.BLACK, out.getPixel(20, 20))

        // This threshold is high enough that the seam is no longer inked, so pixel 19 keeps the
        // posterised red.
        val noEdges = ArtisticEffect(EFFECT_CARTOON, mapOf("edgeThreshold" to 2000f, "level" to 2f)).artEffect
        assertEquals(Color.rgb(255, 0, 0), noEdges.processBitmap(halves()).getPixel(19, 20))

        // A bitmap wider than the base size is worked on scaled down but comes back at its size.
        val wide = cartoon.processBitmap(halves(1000, 10))
        // Only the size of the wide result is checked, not its pixels.
        assertEquals(1000 to 10, wide.width to wide.height)
    }

    @Test
    fun lineArtDrawsDarkerLinesWithMoreContrastOnWhite() {
        // Both runs use the same threshold, so they find the same edge. Only contrast differs, and
        // it decides how dark the line is.
        val soft = LineArtEffect(edgeThreshold = 80, contrast = 0.5f).processBitmap(halves())
        val hard = LineArtEffect(edgeThreshold = 80, contrast = 1.5f).processBitmap(halves())
        assertEquals(Color.WHITE, hard.getPixel(5, 20))
        assertEquals(Color.WHITE, hard.getPixel(35, 20))
        assertEquals(Color.BLACK, hard.getPixel(19, 20))
        val softGray = Color.red(soft.getPixel(19, 20))
        // The red channel serves as the gray level. A soft line must be strictly between black and
        // white, so both 0 and 255 fail.
        assertTrue("soft line $softGray", softGray in 1..254)

        val none = LineArtEffect(edgeThreshold = 2000, contrast = 1.5f).processBitmap(halves())
        // When no edge passes the threshold, all 1600 pixels of the output stay white.
        assertEquals(0, none.count { it != Color.WHITE })
    }

    @Test
    fun halftoneDrawsDotsWhoseSizeFollowsDarknessAndContrast() {
        val dark = { px: Int -> Color.red(px) < 128 }
        val gray = Color.rgb(128, 128, 128)
        // A flat 50% gray at contrast 1 must give both dark dot pixels and white gaps between the
        // dots.
        val dots = HalftoneDotsEffect(dotSize = 6, contrast = 1f, angle = 0f).processBitmap(filled(gray))
        assertTrue(dots.count(dark) > 0)
        assertTrue(dots.count { it == Color.WHITE } > 0)
        // Darkness 0.5 to the power 3 gives radius 0.375, too small to draw.
        val faint = HalftoneDotsEffect(dotSize = 6, contrast = 3f, angle = 0f).processBitmap(filled(gray))
        assertEquals(0, faint.count(dark))
        // With default parameters on pure white there is no darkness, so no dark pixel appears.
        val white = HalftoneDotsEffect().processBitmap(filled(Color.WHITE))
        assertEquals(0, white.count(dark))
    }

    @Test
    fun halftoneAtItsDefaultAngleReachesEveryCornerOfAWideImage() {
        // An all-black 90 by 30 input is dark everywhere. Each 10 by 10 corner tile must then hold
        // a dark pixel, which shows the dot grid covers the full width and height.
        val out = HalftoneDotsEffect().processBitmap(createBitmap(90, 30).apply { eraseColor(Color.BLACK) })
        for ((x, y) in listOf(0 to 0, 80 to 0, 0 to 20, 80 to 20)) {
            assertTrue("corner $x,$y", Bitmap.createBitmap(out, x, y, 10, 10).count { Color.red(it) < 128 } > 0)
        }
    }

    @Test
    fun oilPaintingTakesTheCommonestColourWithinTheBrush() {
        val base = Color.rgb(50, 50, 50)
        // The input is a flat 20 by 20 square of gray 50 with one white speck at (10, 10).
        val speck = filled(base, 20).apply { setPixel(10, 10, Color.WHITE) }
        // Brush size 2 gathers a neighbourhood in which gray outnumbers the single white pixel, so
        // the speck is painted over. With brush size 0 only the pixel itself counts, so it stays
        // white.
        assertEquals(base, OilPaintingEffect(brushSize = 2, colorLevels = 8).processBitmap(speck).getPixel(10, 10))
        assertEquals(Color.WHITE, OilPaintingEffect(brushSize = 0, colorLevels = 8).processBitmap(speck).getPixel(10, 10))
    }
}
