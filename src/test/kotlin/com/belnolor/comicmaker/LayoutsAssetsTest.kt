/*
 * Checks the layouts bundled in assets: eight of them, with ids 001 to 008, each holding one to
 * six panels indexed in list order, with every corner on the 0–10 grid.
 */
package com.belnolor.comicmaker

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.belnolor.comicmaker.helper.loadLayoutsFromAssets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LayoutsAssetsTest {
    @Test
    fun bundledLayoutsLoadWithTheirFileNamesAsIds() {
        val layouts = loadLayoutsFromAssets(ApplicationProvider.getApplicationContext<Application>())
        assertEquals((1..8).map { "%03d".format(it) }, layouts.map { it.id }.sorted())
        assertEquals(4, layouts.single { it.id == "004" }.panels.size)
        layouts.forEach { layout ->
            assertTrue(layout.id, layout.panels.size in 1..6)
            // Panel indexes must run 0, 1, 2… in list order.
            assertEquals(layout.panels.indices.toList(), layout.panels.map { it.index })
            layout.panels.flatMap { it.points }.forEach { assertTrue(it.x in 0f..10f && it.y in 0f..10f) }
        }
    }
}
