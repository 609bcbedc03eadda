package com.belnolor.comicmaker.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString
import com.belnolor.comicmaker.models.MangaProjectData
import com.belnolor.comicmaker.ui.shapes.TopRightTriangleShape
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One cell of the pages grid: the "add-new-project" entry is the create-new-page tile, any other
 * entry shows the page's thumbnail and number, a check box in selection mode, and a delete badge
 * otherwise.
 */
@Composable
fun ProjectCard(
    project: MangaProjectData,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    index: Int,
) {
    var thumbnail by remember { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(project.thumbnailPath) {
        thumbnail = withContext(Dispatchers.IO) {
            project.thumbnailPath?.let { BitmapFactory.decodeFile(it) }
        }
    }

    Card(
        modifier = Modifier.clickable(onClick = onClick), shape = RoundedCornerShape(8.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(9 / 16f)
                .background(MaterialTheme.colorScheme.surface)
        ) {
            if (project.id == "add-new-project") {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .aspectRatio(9 / 16f), verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painterResource(R.drawable.new_project),
                        contentDescription = "Add New",
                        modifier = Modifier.size(50.dp),
                        colorFilter = ColorFilter.tint(Color.Black)
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = resString(R.string.create_new_page),
                        color = Color.Black, textAlign = TextAlign.Center
                    )
                }
            } else {
                ThumbnailOrPlaceholder(thumbnail, "Page Thumbnail")
                // The first cell is the create tile, so the page number equals the grid index.
                Text(
                    text = "$index",
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .background(Color.Black.copy(alpha = 0.7f))
                        .fillMaxWidth()
                        .padding(4.dp),
                    textAlign = TextAlign.Center
                )
                if (isSelectionMode) {
                    Checkbox(
                        checked = isSelected,
                        onCheckedChange = null,
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(4.dp)
                    )
                } else {
                    // Deleting goes through the badge: a long press on the grid starts a drag.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .align(Alignment.TopEnd)
                            .background(Color.Red, TopRightTriangleShape()),
                        content = ProjectScreenSingletons.triangleBadgeContent
                    )
                    IconButton(
                        onClick = onLongClick,
                        modifier = Modifier.align(Alignment.TopEnd),
                        content = ProjectScreenSingletons.deleteProjectIcon
                    )
                }
            }
        }
    }
}
