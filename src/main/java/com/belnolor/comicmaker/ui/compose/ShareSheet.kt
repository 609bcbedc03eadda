/*
 * Renders a share panel with rounded top corners that lists share targets as tappable icon tiles,
 * always starting with the gallery. In video mode it shows four video-platform targets plus a
 * per-page duration slider; otherwise it shows two social targets. Tapping a tile reports its
 * target and the current whole-second duration through onShare.
 */
package com.belnolor.comicmaker.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralvitix.fontawesomecomposelib.FaIcon
import com.ralvitix.fontawesomecomposelib.FaIcons

@Composable
fun ShareSheet(
    title: String,
    isVideo: Boolean = false,
    onShare: (target: ShareChoice, duration: Int) -> Unit
) {
    // Remembered so the chosen duration survives recomposition. It starts at 5 seconds and is
    // still passed to onShare when no slider is shown.
    val duration = remember { mutableStateOf(5f) }
    // Each entry pairs a target with an icon and a label, and list order sets the left-to-right
    // tile order. Video mode gives 5 tiles (gallery plus 4), and still mode gives 3.
    val choices = listOf(
        ShareChoice.GALLERY to (FaIcons.images to "Gallery")
    ) + if (isVideo) listOf(

        ShareChoice.FACEBOOK to (FaIcons.facebook to "Reels"),
        ShareChoice.INSTAGRAM to (FaIcons.instagram to "IG Reels"),
        ShareChoice.TIKTOK to (FaIcons.tiktok to "TikTok"),
        ShareChoice.YOUTUBE to (FaIcons.youtube to "Shorts"),

        ) else listOf(
        ShareChoice.FACEBOOK to (FaIcons.facebook to "Facebook"),
        ShareChoice.INSTAGRAM to (FaIcons.instagram to "Instagram"),
    )

    Column(
        Modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.surface,
                shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
            )
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (isVideo) {
            // toInt truncates, but the slider snaps to whole seconds, so the shown value matches
            // the stored one.
            Text("Duration per-page: ${duration.value.toInt()}s")
            // Slider steps count only the stops between the ends: (10-3)/1-1 = 6 interior stops
            // plus both ends gives 8 positions, one for each second from 3 to 10.
            Slider(
                value = duration.value,
                onValueChange = {
                    duration.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                valueRange = 3f..10f,
                steps = ((10 - 3) / 1) - 1,
            )
            Spacer(Modifier.height(16.dp))
        }

        Text(
            title,
            modifier = Modifier.padding(bottom = 16.dp),
            style = MaterialTheme.typography.titleMedium
        )
        // SpaceBetween pins the first and last tiles to the edges and spreads the rest evenly
        // across the width.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            choices.forEach() { (target, iconAndLabel) ->
                val (icon, label) = iconAndLabel
                Column(
                    Modifier
                        .clickable {
                            // The duration is read at tap time, so the latest slider position is
                            // what gets sent.
                            onShare(target, duration.value.toInt())
                        }
                        .padding(8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The glyph is drawn at 24dp inside a 30dp box, which leaves a margin around
                    // each icon.
                    FaIcon(
                        icon,
                        Modifier.size(30.dp),
                        size = 24.dp,
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Text(
                        label,
                        modifier = Modifier.padding(top = 6.dp),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }

}
