/*
 * Checks under Robolectric, with a plain Application, that generated resource ids resolve through
 * the app context: a plain string, a string formatted with an argument, and a style.
 */
package com.belnolor.comicmaker

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BuildPipelineTest {
    @Test
    fun committedIdsResolveThroughTheAppContext() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("Comic Maker", context.getString(R.string.app_name))
        assertEquals("See all (3)", context.getString(R.string.see_all_size, 3))
        // The style's R field uses an underscore where its resource entry name has a dot.
        assertEquals("Theme.ComicMaker", context.resources.getResourceEntryName(R.style.Theme_ComicMaker))
    }
}
