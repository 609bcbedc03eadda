/*
 * Turns manga pages into a portrait MP4 reel and passes it on to other apps. exportToImages
 * renders every page to a numbered JPEG on a background thread and returns the paths on the main
 * thread. exportReelWithMedia3 takes such paths, plays each still for a fixed time, appends a
 * bundled ending clip, and encodes one 1080x1920 file in the cache directory with Media3
 * Transformer. saveReelsToGallery or shareGeneratedReel then take that finished file, so each step
 * uses the file the step before it produced.
 */
package com.belnolor.comicmaker.helper

import android.content.ContentValues
import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import com.belnolor.comicmaker.BuildConfig
import com.belnolor.comicmaker.aitools.ArtTransfer
import com.belnolor.comicmaker.models.MangaProjectData
import com.belnolor.comicmaker.ui.compose.ShareChoice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

fun exportToImages(
    context: Context, pages: List<MangaProjectData>, onImagesReady: (List<String>) -> Unit,
    font: Typeface,
) {
    val dir = getTempDirectory(context)
    // Creates the directory before any page is written; it does nothing when the directory already
    // exists.
    dir.mkdirs()

    // ENSURE 1920 for 9:16 Portrait Reels
    val fixedHeight = 1920

    // ArtTransfer is built only on devices that report arm64-v8a; on every other device null goes
    // to saveToFile.
    val artTransfer = if (Build.SUPPORTED_ABIS.contains("arm64-v8a")) ArtTransfer(context) else null

    // Rendering runs on the IO dispatcher, so this function returns at once and results arrive
    // only through the callback.
    CoroutineScope(Dispatchers.IO).launch {
        // mapIndexed keeps page order, so path i belongs to page i; three pages give 0.jpg, 1.jpg
        // and 2.jpg.
        val pagePaths = pages.mapIndexed { index, page ->
            val file = File(dir, "$index.jpg")
            saveToFile(context, page, file, artTransfer, font, fixedHeight).absolutePath
        }
        // Switches back to Main so the callback can update the UI.
        withContext(Dispatchers.Main) {
            onImagesReady(pagePaths)
        }
    }
}


@OptIn(UnstableApi::class)
fun exportReelWithMedia3(
    context: Context,
    images: List<String>,
    durationPerPage: Int = 3,
    onReelsReady: (File) -> Unit,
    onError: (Exception) -> Unit
) {
    // An empty list throws IllegalArgumentException before any file or item is created.
    require(images.isNotEmpty()) { "Images cannot be empty" }

    // The timestamp gives each export its own name, so the delete below matters only on a name
    // clash.
    val outputFile = File(
        context.cacheDir,
        "reel_${System.currentTimeMillis()}.mp4"
    )
    if (outputFile.exists()) outputFile.delete()

    // 1. Setup MediaItems for Images
    val durationMs = durationPerPage * 1_000L
    // With the default of 3 seconds, the MediaItem gets 3000 ms and the EditedMediaItem gets
    // 3,000,000 µs.
    val durationUs = durationMs * 1_000L

    // toMutableList lets the ending clip be appended after the pages.
    val videoItems = images.map { imagePath ->
        val imageUri = Uri.fromFile(File(imagePath))

        val imageMediaItem = MediaItem.Builder()
            .setUri(imageUri)
            .setMimeType(if (imagePath.endsWith(".png", true)) "image/png" else "image/jpeg")
            .setImageDurationMs(durationMs)
            .build()

        // Each still is produced at 30 fps with no audio, so 3 seconds gives 90 frames.
        EditedMediaItem.Builder(imageMediaItem)
            .setDurationUs(durationUs)
            .setFrameRate(30)
            .setRemoveAudio(true)
            .build()
    }.toMutableList()

    // 2. Add Local Asset Video
    try {
        // Use the 'asset://' schema for assets without a base path
        val endingUri = Uri.parse("asset:///ending/komikus.mp4")

        val endingMediaItem = MediaItem.Builder()
            .setUri(endingUri)
            .setMimeType(MimeTypes.VIDEO_MP4)
            .build()

        // The ending clip keeps its own audio and length.
        val endingEditedItem = EditedMediaItem.Builder(endingMediaItem)
            .setRemoveAudio(false)
            .build()

        videoItems.add(endingEditedItem)

    } catch (e: Exception) {
        // If building the ending item throws, the caller gets the exception and no export starts.
        onError(e)
        return
    }

    // 3. Build Sequence
    val videoSequence = EditedMediaItemSequence
        .Builder()
        .apply {
            // Items play back to back in list order, pages first and the ending last; the
            // composition built next scales and crops every frame to fill 1080x1920 and re-encodes
            // instead of transmuxing.
            videoItems.forEach { addItem(it) }
        }
        .build()

    // 4. Build Composition (9:16 Portrait)
    val composition = Composition.Builder(videoSequence)
        .setEffects(
            Effects(
                emptyList(),
                listOf(Presentation.createForWidthAndHeight(1080, 1920, Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP))
            )
        )
        .setTransmuxVideo(false)
        .build()

    // 5. Start Export
    val transformer = Transformer.Builder(context)
        .addListener(object : Transformer.Listener {
            override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                super.onCompleted(composition, exportResult)
                onReelsReady(outputFile)
            }

            override fun onError(
                composition: Composition,
                exportResult: ExportResult,
                exportException: ExportException
            ) {
                super.onError(composition, exportResult, exportException)
                // Hands the export failure to the caller's onError callback.
                onError(exportException)
            }
        })
        .build()

    // start returns at once; success or failure is reported only through the listener above.
    transformer.start(composition, outputFile.absolutePath)
}

/**
 * Copies a finished reel into the gallery (MediaStore Movies) and returns its Uri, or null when the
 * MediaStore insert fails.
 */
fun saveReelsToGallery(context: Context, title: String, reel: File): Uri? {
    val contentValues = ContentValues().apply {
        // The timestamp suffix keeps repeated saves under the same title from clashing.
        put(MediaStore.Video.Media.DISPLAY_NAME, "${title}_${System.currentTimeMillis()}.mp4")
        put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
    }
    val uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
    // Copying happens only when the insert returned a Uri; use closes both streams.
    uri?.let {
        context.contentResolver.openOutputStream(it)?.use { stream ->
            reel.inputStream().use { input -> input.copyTo(stream) }
        }
    }
    return uri
}

/**
 * Shares a finished reel from the cache folder through the app's FileProvider.
 */
fun shareGeneratedReel(context: Context, reel: File, shareTo: ShareChoice) {
    // The authority must match the app's provider declaration, and the file must be in a path that
    // provider exposes, or getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "${BuildConfig.APPLICATION_ID}.provider", reel)
    shareCreation(context, uri, shareTo, isVideo = true)
}
