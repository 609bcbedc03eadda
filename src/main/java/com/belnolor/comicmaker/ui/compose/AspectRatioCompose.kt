/*
 * Renders an aspect-ratio picker: a heading, a warning icon beside an explanatory string, a
 * horizontally scrolling row of filter chips built from label-to-ratio pairs, and a description
 * text. Clicking a chip stores its ratio in local state, which moves the highlight, and then
 * passes the ratio to onSelectionChanged. The description is picked from the selected argument,
 * not from the local state. The preview shows the picker with its four default options.
 */
package com.belnolor.comicmaker.ui.compose

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.ralvitix.fontawesomecomposelib.FaIcon
import com.ralvitix.fontawesomecomposelib.FaIcons
import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString

@Composable
fun AspectRatioChips(
    options: List<Pair<String,Float>> = listOf(
        Pair("9:16",(9f/16f)),
        Pair("4:5",(4f/5f)),
        Pair("1:1",1f),
        Pair("5:4 (L)",(5f/4f))
    ),
    selected : Float = 9f/16f,
    onSelectionChanged: (Float)->Unit = {}
) {
    // Seeded from selected only on first composition; remember has no key, so a later selected
    // value from the caller does not move the highlighted chip.
    var mSelectedVal by remember {
        mutableStateOf(selected)
    }
    // These children are emitted without a wrapping layout, so the caller's parent layout decides
    // how they stack.
    Text(
        "Aspect ratio", modifier = Modifier.padding(top = 12.dp),
        style = MaterialTheme.typography.titleMedium
    )
    Row{
        FaIcon(
            FaIcons.exclamationTriangle,
            modifier = Modifier.padding(4.dp),
            size = 24.dp,
            tint = Color(0xffcc3300)
        )
        Text(
            text = resString(R.string.adjust_aspect_ratio),
            modifier = Modifier.padding(top = 2.dp, bottom = 12.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Horizontal scrolling keeps chips that exceed the screen width reachable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        for (option in options) {
            // A chip is highlighted only on exact Float equality; the default 9f/16f matches the
            // 9:16 option because both come from the same constant expression.
            FilterChip(
                selected = mSelectedVal == option.second,
                onClick = {
                    mSelectedVal = option.second
                    onSelectionChanged(option.second)
                },
                label = { Text(option.first) },
                modifier = Modifier.padding(vertical = 4.dp),
                shape = FilterChipDefaults.shape,
                colors = FilterChipDefaults.filterChipColors()
            )
        }
    }
    // Matched by exact Float equality on the selected argument; 1f and any unlisted value fall to
    // the 1:1 text.
    val description = when(selected) {
        (9f/16f) -> resString(R.string.aspect_9_16_description)
        (4f/5f) -> resString(R.string.aspect_4_5_description)
        (5f/4f) -> resString(R.string.aspect_4_5_description)
        else -> resString(R.string.aspect_1_1_description)
    }
    Text(description,
        style = MaterialTheme.typography.bodySmall)
}

@Preview
@Composable
private fun AspectRatioChipsPreview() {
    AspectRatioChips()
}
