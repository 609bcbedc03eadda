/*
 * Shows a modal dialog that previews an image restyled by an ArtTransfer and hands the chosen
 * style and result back through onDone. A horizontal strip lists an "Original" entry followed by
 * the transfer's styles. Tapping a style runs the transfer off the main thread, and a spinner
 * replaces the preview until it finishes. Three remembered values (preview bitmap, busy flag,
 * selected style) tie the strip, the preview box and the buttons together.
 */
package com.belnolor.comicmaker.ui.compose

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.belnolor.comicmaker.R
import com.belnolor.comicmaker.aitools.ArtTransfer
import com.belnolor.comicmaker.helper.resString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ArtTransferDialog(
    image: Bitmap,
    artTransfer: ArtTransfer?,
    onDone: (style: String?, transformedImage: Bitmap?) -> Unit,
) {
    // With a null artTransfer the function returns before composing anything, so no dialog appears
    // and onDone is never called from this composition.
    artTransfer ?: return
    // The scope belongs to this composition, so a transfer still running when the dialog leaves
    // the composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // The preview starts as the input bitmap, and remember has no key, so passing a different
    // image later does not reset a preview already shown.
    var previewImage by remember { mutableStateOf(image) }
    // While true, this flag blocks taps on every style tile, disables Apply and swaps the preview
    // for a spinner.
    var isProcessing by remember { mutableStateOf(false) }
    var selectedStyle by remember { mutableStateOf<String?>(null) }
    // "-" is the "Original" entry at index 0, so real styles start at index 1 ("Style 1" and up).
    // The list is built once and later changes to the styles are not picked up.
    val styles = remember { listOf("-") + artTransfer.getArtStyles() }
    // Dismissing from outside reports (null, null), the same as the Cancel button.
    Dialog(onDismissRequest = { onDone(null, null) }) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface),
            shape = MaterialTheme.shapes.extraLarge,
            tonalElevation = 8.dp
        ) {
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth()
            ) {
                Text(
                    text = resString(R.string.art_transfer_title),
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(bottom = 8.dp),
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The preview box keeps its square size either way, so the layout does not
                    // jump when the spinner appears.
                    if (isProcessing) {
                        CircularProgressIndicator()
                    } else {
                        Image(
                            bitmap = previewImage.asImageBitmap(),
                            contentDescription = "Preview",
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = resString(R.string.choose_a_style),
                    modifier = Modifier.padding(bottom = 8.dp),
                    style = MaterialTheme.typography.labelLarge
                )
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // i is the position in styles, which includes the "-" entry, and it is used
                    // only for the visible label.
                    itemsIndexed(
                        items = styles,
                    ) { i, style ->
                        Column(
                            modifier = Modifier
                                .width(80.dp)
                                .clickable(!isProcessing) {
                                    // The selection changes right away, so the red outline moves
                                    // to the new tile while the preview still shows the previous
                                    // result.
                                    selectedStyle = style
                                    // Choosing "-" restores the untouched input at once, with no
                                    // transfer and no busy state.
                                    if (style == "-") {
                                        previewImage = image
                                    } else {
                                        // The flag is set before launching, so clickable is turned
                                        // off on the next recomposition and further taps cannot
                                        // start a second transfer.
                                        isProcessing = true
                                        scope.launch {
                                            // Only the transfer runs on Dispatchers.Default; the
                                            // result is assigned and the flag cleared back in the
                                            // composition's scope.
                                            previewImage = withContext(Dispatchers.Default) {
                                                artTransfer.transfer(image, style)
                                            }
                                            isProcessing = false
                                        }
                                    }
                                },
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Each tile's thumbnail is fetched once per style and reused across
                            // recompositions; the "-" tile shows the input image itself.
                            val artStyleBitmap = remember(style) {
                                if (style == "-") {
                                    image
                                } else {
                                    artTransfer.getArtThumbnail(style)
                                }
                            }
                            // Only the tile whose style equals selectedStyle gets the 2dp red
                            // outline; the other tiles get a zero-width stroke.
                            val border = if (selectedStyle == style) {
                                BorderStroke(
                                    2.dp,
                                    Color.Red
                                )
                            } else {
                                BorderStroke(0.dp, MaterialTheme.colorScheme.surface)
                            }
                            // Crop fills the 60dp rounded square whatever the bitmap's proportions
                            // are.
                            Image(
                                bitmap = artStyleBitmap.asImageBitmap(),
                                contentDescription = style,
                                modifier = Modifier
                                    .size(60.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .aspectRatio(1f)
                                    .border(border),
                                contentScale = ContentScale.Crop
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // With styles ["-", "a", "b"], the labels read "Original", "Style 1",
                            // "Style 2".
                            Text(
                                text = if (style == "-") "Original" else "Style $i",
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    // Cancel throws away any preview that was produced and reports (null, null).
                    TextButton(
                        onClick = { onDone(null, null) },
                        content = ComposableSingletonsArtTransferCompose.cancelLabel
                    )
                    // If no tile was tapped, this reports (null, image). If "-" was tapped last,
                    // it reports ("-", image). Otherwise it reports the last tapped style with its
                    // transferred bitmap.
                    Button(
                        onClick = { onDone(selectedStyle, previewImage) },
                        enabled = !isProcessing,
                        content = ComposableSingletonsArtTransferCompose.applyLabel
                    )
                }
            }
        }
    }
}
