/*
 * Shows a selectable list of every panel, text and callout passed in. ElementsBottomSheet flattens
 * the three inputs into one list of ElementItem entries and hands each entry to ElementRow.
 * ElementRow draws a 40dp thumbnail and a one-line name, and on tap it reports the element's panel
 * index or model id and then calls onDismiss. CalloutPreview makes the callout thumbnail by
 * decoding an asset image or the colorized SVG into a bitmap, and falls back to an icon when
 * neither yields one.
 */
package com.belnolor.comicmaker.ui.compose

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.caverock.androidsvg.SVG
import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.helper.resString
import com.belnolor.comicmaker.models.CalloutModel
import com.belnolor.comicmaker.models.TextModel

@Composable
fun ElementsBottomSheet(
    panels: List<Int>,
    images: Map<Int, Bitmap>,
    texts: List<TextModel>,
    callouts: List<CalloutModel>,
    onSelectPanel: (Int) -> Unit,
    onSelectText: (String) -> Unit,
    onSelectCallout: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The order is fixed: all panels first, then texts, then callouts. A panel index with no entry
    // in images gets a null image and is labelled as empty.
    val allElements = buildList {
        panels.forEach { index ->
            add(ElementItem.Panel(index, images[index]))
        }
        texts.forEach { text ->
            add(ElementItem.Text(text))
        }
        callouts.forEach { callout ->
            add(ElementItem.Callout(callout))
        }
    }
    
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .background(MaterialTheme.colorScheme.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = resString(R.string.elements),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(bottom = 16.dp)
        )
        
        // Each row is followed by its own divider, including the last row.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(allElements) { item ->
                ElementRow(item, onSelectPanel, onSelectText, onSelectCallout, onDismiss)
                Divider(color = Color.Gray.copy(alpha = 0.2f))
            }
            
            // This adds a single message item, and only when panels, texts and callouts are all
            // empty.
            if (allElements.isEmpty()) {
                item(content = ComposableSingletonsElementsBottomSheet.emptyListMessage)
            }
        }
    }
}

@Composable
fun ElementRow(
    item: ElementItem,
    onSelectPanel: (Int) -> Unit,
    onSelectText: (String) -> Unit,
    onSelectCallout: (String) -> Unit,
    onDismiss: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The selection callback runs before onDismiss, so the caller has the chosen index
                // or id before it is asked to close the sheet.
                when (item) {
                    is ElementItem.Panel -> onSelectPanel(item.index)
                    is ElementItem.Text -> onSelectText(item.model.id)
                    is ElementItem.Callout -> onSelectCallout(item.model.id)
                }
                onDismiss()
            }
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Preview Thumbnail
        Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
            when (item) {
                is ElementItem.Panel -> {
                    // A panel with a bitmap shows that bitmap scaled into the 40dp box. Otherwise
                    // it shows a generic image icon.
                    if (item.image != null) {
                        Image(
                            bitmap = item.image.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize()
                        )
                    } else {
                        Icon(painter = painterResource(id = R.drawable.image), null, Modifier.size(24.dp), tint = MaterialTheme.colorScheme.onSurface)
                    }
                }
                is ElementItem.Text -> {
                    Icon(painter = painterResource(id = R.drawable.text_icon), null, Modifier.size(24.dp), tint = MaterialTheme.colorScheme.onSurface)
                }
                is ElementItem.Callout -> {
                    // Callouts are the only type whose thumbnail is rendered from the model itself
                    // rather than from a fixed icon.
                    CalloutPreview(item.model)
                }
            }
        }
        
        // A panel's label is one-based. For example, index 0 with no image reads "Panel 1
        // (Empty)". Text with an empty string falls back to "Text". A callout with an elementAsset
        // is labelled "Element" and any other callout "Speech Bubble".
        Spacer(modifier = Modifier.width(16.dp))
        
        // Truncated Name to prevent overflow
        val name = when (item) {
            is ElementItem.Panel -> "Panel ${item.index + 1} ${if (item.image != null) "(Image)" else "(Empty)"}"
            is ElementItem.Text -> item.model.text.ifEmpty { "Text" }
            is ElementItem.Callout -> if (item.model.elementAsset != null) "Element" else "Speech Bubble"
        }
        
        // A single line with an ellipsis keeps long text content from wrapping and pushing the row
        // taller.
        Text(
            text = name,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
fun CalloutPreview(callout: CalloutModel) {
    val context = LocalContext.current
    // The decoded bitmap is cached per callout value, so decoding reruns only when a different
    // callout is passed. It still runs on the composition thread the first time.
    val bitmap = remember(callout) {
        // elementAsset takes priority. colorizedSVG is only consulted when there is no asset path.
        if (callout.elementAsset != null) {
            try { 
                val stream = context.assets.open(callout.elementAsset)
                // decodeStream returns null for data it cannot decode. That null falls through to
                // the fallback icon, as does any exception.
                val decoded = BitmapFactory.decodeStream(stream)
                stream.close()
                decoded
            } catch (e: Exception) { null }
        } else {
            // A null colorizedSVG leaves the bitmap null, which also leads to the fallback icon.
            callout.colorizedSVG?.let { svgString ->
                try {
                    val svg = SVG.getFromString(svgString)
                    val picture = svg.renderToPicture()
                    // A non-positive picture dimension is replaced by 100 on that axis. For
                    // example, a picture reporting width 0 and height 50 gives a 100 by 50 bitmap.
                    val bitmap = Bitmap.createBitmap(
                        if (picture.width > 0) picture.width else 100,
                        if (picture.height > 0) picture.height else 100,
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(bitmap)
                    canvas.drawPicture(picture)
                    bitmap
                } catch (e: Exception) { null }
            }
        }
    }
    
    // The callout icon covers every failure path: no asset or SVG, an undecodable asset, or an SVG
    // that fails to parse or render.
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
    } else {
        Icon(painter = painterResource(id = R.drawable.callout), null, Modifier.size(24.dp), tint = MaterialTheme.colorScheme.onSurface)
    }
}
