/*
 * Shows a static about page in a padded, top-aligned column: a description title in the bold comic
 * font, a fixed version line, and a project note, with the two strings read through resString. A
 * private helper deletes three keys from the same "user_activity" preferences file that the screen
 * opens; that helper is not called from inside this file.
 */
package com.belnolor.comicmaker.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.FontManager
import com.belnolor.comicmaker.helper.resString

@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    // remember keeps the same SharedPreferences handle across recompositions, so the lookup
    // happens once for as long as the composable stays in composition.
    val preferences = remember { context.getSharedPreferences("user_activity", Context.MODE_PRIVATE) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The 80dp spacer pushes the title well below the top edge, on top of the 16dp column
        // padding.
        Spacer(Modifier.height(80.dp))
        Text(
            text = resString(R.string.app_desc),
            style = MaterialTheme.typography.displaySmall.copy(
                fontFamily = FontManager.comicSansBold,
            )
        )
        Text(
            text = "Version V-1.3.26031517",
            style = MaterialTheme.typography.bodySmall.copy(
                fontFamily = FontManager.comicSans
            )
        )
        // The two 18dp spacers together leave a 36dp gap before the project note.
        Spacer(Modifier.height(18.dp))

        Spacer(Modifier.height(18.dp))

        Text(
            text = resString(R.string.project_note),
            style = MaterialTheme.typography.bodyMedium.copy(
                fontFamily = FontManager.comicSans
            )
        )
    }
}

/**
 * Removes the three keys in one editor batch.
 */
private fun clearPreferences(preferences: SharedPreferences) {
    // The first apply is Kotlin's scope function on the editor; the closing apply() is
    // SharedPreferences.Editor.apply, which writes the removals asynchronously.
    preferences.edit().apply {
        remove("wk_home")
        remove("wk_template")
        remove("wk_editor")
    }.apply()
}
