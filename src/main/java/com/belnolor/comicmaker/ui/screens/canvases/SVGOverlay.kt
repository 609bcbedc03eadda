/*
 * Shows a bottom-sheet picker of callout and element styles. Named groups are loaded once, each
 * group becomes a tab, and the chosen tab's entries fill a grid of previews. Each entry is either
 * raw SVG markup or an asset file name. SvgPreviewItem renders one entry into a bitmap and reports
 * a tap. The sheet then passes the tapped string to onSelected in the first slot if it is SVG, or
 * the second slot if it is an asset name, with the other slot null.
 */
package com.belnolor.comicmaker.ui.screens.canvases

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caverock.androidsvg.SVG
import com.belnolor.comicmaker.helper.calloutLists
import com.belnolor.comicmaker.helper.elementLists

@Composable
fun SpeechBubbleBottomSheet(
    onSelected: (String?, String?) -> Unit
) {
    val context = LocalContext.current
    // Each pair is a group name used as the tab label and that group's entries; callout groups
    // come first, then element groups.
    var listCalloutSVG by remember { mutableStateOf<List<Pair<String, List<String>>>>(emptyList()) }
    var selectedIndex by remember { mutableIntStateOf(0) }

    // Keyed on Unit, so both lists are loaded only once per entry into composition; until then the
    // list is empty and nothing below the title is drawn.
    LaunchedEffect(Unit) {
        listCalloutSVG = calloutLists(context)
            .plus(elementLists(context))
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
    ) {
        Text("Select Callout Style")

        // This guard keeps listCalloutSVG[selectedIndex] from indexing an empty list before
        // loading finishes.
        if (listCalloutSVG.isNotEmpty()) {
            ScrollableTabRow(
                selectedTabIndex = selectedIndex,
                modifier = Modifier.fillMaxWidth(),
                edgePadding = 8.dp,
                divider = {} // <-- Tắt đường kẻ ngang dưới TabRow
            ) {
                // Tab order follows list order, so a tab's index is also the index read for the
                // grid.
                listCalloutSVG.forEachIndexed { index, pair ->
                    Tab(
                        selected = selectedIndex == index,
                        onClick = { selectedIndex = index },
                        text = {
                            Text(
                                pair.first.replaceFirst("-", " ").uppercase()
                            )
                        }
                    )
                }
            }

            // Adaptive(80.dp) fits as many columns of at least 80dp as the width allows, for
            // example four in a 330dp-wide area.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(80.dp),
                contentPadding = PaddingValues(8.dp)
            ) {
                // Lấy danh sách dữ liệu của Tab đang được chọn
                val selectedTabData = listCalloutSVG[selectedIndex]

                // Leading whitespace is ignored, so "  <svg ...>" still counts as SVG; any other
                // string is treated as an asset path.
                items(selectedTabData.second) { stringData ->
                    // Kiểm tra xem dataString bắt đầu bằng '<' (SVG raw) hay là tên file
                    val isSvg = stringData.trimStart().startsWith("<")

                    SvgPreviewItem(
                        dataString = stringData,
                        isSvg = isSvg,
                        onSelected = {
                            if (isSvg) {
                                onSelected(stringData, null)
                            } else {
                                // Trả về tên File trong Assets
                                onSelected(null, stringData)
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Turns one entry into a square, tappable preview and returns the entry unchanged on tap, so the
 * caller must remember whether it was SVG.
 */
@Composable
fun SvgPreviewItem(
    dataString: String,
    isSvg: Boolean,
    onSelected: (String) -> Unit
) {
    val context = LocalContext.current

    // Tách biệt rõ ràng 2 loại dữ liệu
    val imageBitmap by remember(dataString) {
        // Rendering happens during composition and is cached per dataString; any exception, such
        // as bad markup or a missing asset, yields null.
        mutableStateOf(
            runCatching {
                if (isSvg) {
                    // NHÁNH SVG: Render thành ảnh bitmap
                    val svgObject = SVG.getFromString(dataString)
                    val picture = svgObject.renderToPicture()
                    // The bitmap uses the SVG's own size, raised to at least 64 pixels per side,
                    // so a picture with no size becomes a 64x64 blank canvas rather than failing
                    // bitmap creation.
                    val bitmap = Bitmap.createBitmap(
                        picture.width.coerceAtLeast(64),
                        picture.height.coerceAtLeast(64),
                        Bitmap.Config.ARGB_8888
                    )
                    Canvas(bitmap).drawPicture(picture)
                    bitmap.asImageBitmap()
                } else {
                    // Đọc Bitmap từ Assets theo tên file
                    val inputStream = context.assets.open(dataString)
                    val bmp = BitmapFactory.decodeStream(inputStream)
                    inputStream.close()
                    // decodeStream returns null for undecodable data; the !! turns that into an
                    // exception that runCatching catches, which leads to the error label.
                    bmp!!.asImageBitmap() // Ép kiểu ImageBitmap ngay để Compose dùng được
                }
            }.getOrNull()
        )
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
            .clickable {
                onSelected.invoke(dataString)
            },
        colors = CardDefaults.cardColors(Color.Transparent),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Transparent)
        ) {
            // A delegated property cannot be smart-cast, hence the explicit !! after this null
            // check.
            if (imageBitmap != null) {
                Image(
                    bitmap = imageBitmap!!,
                    contentDescription = "Preview",
                    modifier = Modifier.padding(8.dp),
                    // Luôn là Fit để tránh móp méo
                    contentScale = ContentScale.Fit
                )
            } else {
                // Shown whenever rendering or decoding failed; the card stays clickable and still
                // reports the entry.
                Text("Error", color = Color.Red, fontSize = 12.sp)
            }
        }
    }
}
