/*
 * Renders manga pages offscreen and saves the results through MediaStore, either as single images
 * in Pictures or as one PDF in Documents. A single page goes through calculateExportSize, callout
 * asset loading, drawManga inside drawScopeToBitmap, and then saveToGallery. exportBook runs
 * exportSinglePage once per page and reports through a cold Flow of ExportProgress.
 * exportBookToPdf repeats the same drawing per page onto PdfDocument pages, writes the document to
 * a cache file, then copies it with savePdfToDocuments. The only state held is the Context; every
 * call builds its own maps and bitmaps.
 */
package com.belnolor.comicmaker.data.export

import android.content.ContentValues
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Density

import com.belnolor.comicmaker.aitools.ArtTransfer
import com.belnolor.comicmaker.helper.getArtisticImages
import com.belnolor.comicmaker.models.CalloutModel
import com.belnolor.comicmaker.models.ImageDrawParam
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.models.TextModel
import com.belnolor.comicmaker.ui.screens.canvases.SFX
import com.belnolor.comicmaker.ui.screens.canvases.drawManga
import com.belnolor.comicmaker.ui.screens.canvases.drawScopeToBitmap

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

/**
 * Centralized export logic for manga pages and books.
 * Handles high-quality bitmap generation off the UI thread.
 */
class ExportManager(private val context: Context) {

    /**
     * Holds only the log tag shared by every Log.e call in this class.
     */
    companion object {
        private const val TAG = "ExportManager"
    }

    /**
     * Calculates the export size for a size preset: "2K" gives 1440, "4K" gives 2160 and anything else 1080.
     * The second value scales that base size by [aspectRatio].
     */
    fun calculateExportSize(sizePreset: String, aspectRatio: Float): Pair<Int, Int> {
        val baseHeight = when (sizePreset) {
            "2K" -> 1440
            "4K" -> 2160
            else -> 1080
        }
        // The first component is the height and the second the width, and callers destructure them
        // in that order; for "2K" with aspectRatio 0.75 this yields 1440 to 1080, and toInt
        // truncates any fraction.
        return baseHeight to (baseHeight * aspectRatio).toInt()
    }

    /**
     * Renders a single manga page and saves it to the gallery.
     */
    suspend fun exportSinglePage(
        layout: MangaLayout,
        images: Map<Int, Bitmap>,
        imagesPop: Map<Int, Bitmap>,
        transforms: Map<Int, Triple<Float, Float, Float>>,
        imageDrawParams: Map<Int, ImageDrawParam>,
        sfx: Map<Int, SFX>,
        callouts: List<CalloutModel>,
        texts: List<TextModel>,
        font: Typeface,
        options: ExportOptions,
        artTransfer: ArtTransfer?,
        pageColor: androidx.compose.ui.graphics.Color,
        aspectRatio: Float
    ): Uri? = withContext(Dispatchers.IO) {
        try {
            // Destructured as (height, width) to match the pair order; drawScopeToBitmap below
            // takes width first.
            val (height, width) = calculateExportSize(options.sizePreset, aspectRatio)
            val artisticImages = getArtisticImages(images, imageDrawParams, artTransfer)
            // Density comes from the system display metrics rather than from the Context, so text
            // and stroke sizes scale with the device screen density, not the export size.
            val density = Density(Resources.getSystem().displayMetrics.density)

            // Load callout asset images
            val assetImages = mutableMapOf<String, androidx.compose.ui.graphics.ImageBitmap>()
            // Each distinct asset name is opened and decoded once per call; repeated names are
            // skipped by the containsKey check.
            callouts.forEach { callout ->
                val assetName = callout.elementAsset
                if (assetName != null && !assetImages.containsKey(assetName)) {
                    try {
                        context.assets.open(assetName).use { inputStream ->
                            val bitmap = BitmapFactory.decodeStream(inputStream)
                            // If decoding returns null, the !! throws inside the try, so that
                            // asset is logged and left out of the cache instead of failing the
                            // whole export.
                            assetImages[assetName] = bitmap!!.asImageBitmap()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to load asset: ${callout.elementAsset}", e)
                    }
                }
            }

            // Renders at the preset size regardless of the on-screen canvas; selectedCallout is
            // null and isExport is true so the drawing is made for export.
            val bitmap = drawScopeToBitmap(width, height, density) {
                drawManga(
                    layout = layout,
                    images = artisticImages,
                    imageTransforms = transforms,
                    imageDrawParams = imageDrawParams,
                    sfx = sfx,
                    callouts = callouts,
                    selectedCallout = null,
                    texts = texts,
                    font = font,
                    isExport = true,
                    popImages = imagesPop,
                    pageColor = pageColor,
                    assetCache = assetImages,
                )
            }

            // The gallery Uri becomes the result of the call, and it is null when MediaStore
            // refuses the insert.
            saveToGallery(bitmap, options)
        } catch (e: Exception) {
            // Any failure in sizing, decoding, drawing or saving ends up here, so callers only see
            // null and not the cause.
            Log.e(TAG, "Export failed", e)
            null
        }
    }

    /**
     * Exports an entire book project.
     * Returns a Flow indicating progress.
     */
    fun exportBook(
        bookProject: MangaBookProjectData,
        options: ExportOptions,
        font: Typeface,
        artTransfer: ArtTransfer?
    ): Flow<ExportProgress> = flow {
        // Collectors always receive Starting first, then one Processing per page with a 1-based
        // index, then Error or Complete.
        emit(ExportProgress.Starting)
        val totalPages = bookProject.manga.size
        bookProject.manga.forEachIndexed { index, data ->
            emit(ExportProgress.Processing(index + 1, totalPages))
            try {
                // Bitmaps are decoded from the stored file paths for this page only, keyed by the
                // same panel indices as the paths.
                val images: Map<Int, Bitmap> = data.images.mapValues {
                    BitmapFactory.decodeFile(it.value)
                }
                val imagesPop: Map<Int, Bitmap> = data.imagesPop.mapValues {
                    BitmapFactory.decodeFile(it.value)
                }

                // exportSinglePage catches its own failures and returns null; a null result is
                // thrown here, so it reaches the catch below like a null layout does.
                exportSinglePage(
                    layout = data.layout!!,
                    images = images,
                    imagesPop = imagesPop,
                    transforms = data.transforms,
                    imageDrawParams = data.imageDrawParams,
                    sfx = data.sfx,
                    callouts = data.callouts.values.flatten(),
                    texts = data.texts,
                    font = font,
                    options = options,
                    artTransfer = artTransfer,
                    pageColor = androidx.compose.ui.graphics.Color(data.backgroundColor),
                    aspectRatio = bookProject.aspectRatio
                ) ?: error("it was not saved to the gallery")
            } catch (e: Exception) {
                // The page number is 1-based, to match the Processing events.
                emit(ExportProgress.Error("Failed to export page ${index + 1}: ${e.message}"))
                // Ends the flow without Complete; pages exported before the failure stay in the
                // gallery.
                return@flow // Stop on error
            }
        }
        // Each page got its own gallery entry, so no single Uri can stand for the book and
        // Complete carries null.
        emit(ExportProgress.Complete(null))
    }

    fun exportBookToPdf(
        bookProject: MangaBookProjectData,
        font: Typeface,
        artTransfer: ArtTransfer?
    ): Flow<ExportProgress> = flow {
        emit(ExportProgress.Starting)
        // The height is fixed at 2560 and the width follows the book's aspect ratio, e.g. 0.7
        // gives 1792, so every PDF page has the same size.
        val (targetHeight, targetWidth) = 2560 to (2560 * bookProject.aspectRatio).toInt()
        val pdfDocument = PdfDocument()
        // Tracks a page that has been started but not finished, so the catch block can finish it
        // before closing the document.
        var openPage: PdfDocument.Page? = null
        val totalPages = bookProject.manga.size
        try {
            bookProject.manga.forEachIndexed { index, data ->
                emit(ExportProgress.Processing(index + 1, totalPages))

                // Page sizes are in PDF points, so one rendered pixel maps to one point; page
                // numbers are 1-based.
                val pageInfo = PdfDocument.PageInfo.Builder(
                    /* pageWidth = */ targetWidth,
                    /* pageHeight = */ targetHeight,
                    /* pageNumber = */ index + 1
                ).create()

                val page: PdfDocument.Page = pdfDocument.startPage(pageInfo).also { openPage = it }
                val canvas: Canvas = page.canvas

                // Process one page at a time to save memory
                val images: Map<Int, Bitmap> = data.images.mapValues {
                    BitmapFactory.decodeFile(it.value)
                }

                val imagesPop: Map<Int, Bitmap> = data.imagesPop.mapValues {
                    BitmapFactory.decodeFile(it.value)
                }

                // Uses the page's own draw parameters, so each page can apply its own art transfer
                // settings.
                val artisticImages = getArtisticImages(images, data.imageDrawParams, artTransfer)

                // Recomputed on every page, with the same system density each time.
                val density = Density(Resources.getSystem().displayMetrics.density)

                // Load callout asset images
                val assetImages = mutableMapOf<String, androidx.compose.ui.graphics.ImageBitmap>()
                // The asset cache is rebuilt for every page, so an asset used on several pages is
                // decoded again for each one.
                data.callouts.values.flatten().forEach { callout ->
                    val assetName = callout.elementAsset
                    if (assetName != null && !assetImages.containsKey(assetName)) {
                        try {
                            context.assets.open(assetName).use { inputStream ->
                                val bitmap = BitmapFactory.decodeStream(inputStream)
                                assetImages[assetName] = bitmap!!.asImageBitmap()
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to load asset: ${callout.elementAsset}", e)
                        }
                    }
                }

                // Draw content to bitmap
                val pageBitmap = drawScopeToBitmap(targetWidth, targetHeight, density) {
                    drawManga(
                        layout = data.layout!!,
                        images = artisticImages,
                        imageTransforms = data.transforms, // Accessing current image transforms state
                        imageDrawParams = data.imageDrawParams, // Accessing current image drawing state
                        sfx = data.sfx, // Accessing sfx data state
                        callouts = data.callouts.values.flatten(),
                        selectedCallout = null,
                        texts = data.texts, // Accessing texts state
                        font = font,
                        selectedTextID = null,
                        isExport = true,
                        popImages = imagesPop,
                        pageColor = androidx.compose.ui.graphics.Color(data.backgroundColor),
                        assetCache = assetImages,
                    )
                }

                // Fills the page with the background color, then draws the bitmap at the origin;
                // the bitmap is as large as the page, so it covers the whole page.
                canvas.drawColor(data.backgroundColor)
                canvas.drawBitmap(pageBitmap, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG))

                // A page has to be finished before the next startPage, and clearing openPage
                // afterwards stops the catch block from finishing it a second time.
                pdfDocument.finishPage(page)
                openPage = null
                pageBitmap.recycle() // Free memory immediately
            }

            // A null title falls back to "ComicBook", and the millisecond timestamp keeps repeated
            // exports of one book from sharing a name.
            val filename = "${bookProject.title ?: "ComicBook"}-${System.currentTimeMillis()}.pdf"

            // Saving comes after every page has been drawn and before the file is written, so it
            // is the last event before Complete or Error.
            emit(ExportProgress.Saving(filename))

            // Write to internal cache first, then copy to Documents
            val outFile = File(context.cacheDir, "output.pdf")
            FileOutputStream(outFile).use { outputStream ->
                pdfDocument.writeTo(outputStream)
            }
            // Closed before the copy, because the cache file is complete once writeTo has
            // returned.
            pdfDocument.close()

            // Null when MediaStore refuses the insert; that null is still reported as Complete.
            val savedUri = savePdfToDocuments(outFile, filename)
            emit(ExportProgress.Complete(savedUri))
        } catch (e: Exception) {
            // A page the failure left open is finished first, since close() refuses an
            // unfinished page.
            openPage?.let { pdfDocument.finishPage(it) }
            // Any exception, from page drawing through the final copy, closes the document and
            // ends the flow with a single Error.
            pdfDocument.close()
            emit(ExportProgress.Error("PDF export failed: ${e.message}"))
        }
    }

    /**
     * Every format other than PNG is written as JPEG, and the MIME type, file extension and
     * compress format are all chosen from that one test.
     */
    private suspend fun saveToGallery(bitmap: Bitmap, options: ExportOptions): Uri? = withContext(Dispatchers.IO) {
        val mimeType = if (options.format == ExportFormat.PNG) "image/png" else "image/jpeg"
        val fileExtension = if (options.format == ExportFormat.PNG) "png" else "jpg"
        val filename = "MangaExport_${System.currentTimeMillis()}.$fileExtension"

        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, filename)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }

        // The entry is created in the shared Pictures collection; a null Uri means nothing was
        // created, and the method returns null.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        uri?.let {
            context.contentResolver.openOutputStream(it)?.use { stream ->
                val format = if (options.format == ExportFormat.PNG) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                // The quality value only affects JPEG; PNG compression is lossless and ignores it.
                bitmap.compress(format, options.quality, stream)
            }
        }
        uri
    }

    /**
     * Opens an [java.io.InputStream] from the source file and writes it to a new file in the Documents directory.
     */
    private suspend fun savePdfToDocuments(sourceFile: File, filename: String): Uri? = withContext(Dispatchers.IO) {
        // The display name is the one built by exportBookToPdf, and RELATIVE_PATH places the entry
        // under Documents.
        val contentValues = ContentValues().apply {
            put(MediaStore.Files.FileColumns.DISPLAY_NAME, filename)
            put(MediaStore.Files.FileColumns.MIME_TYPE, "application/pdf")
            put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS)
        }

        val resolver = context.contentResolver
        // Files on the external volume are used because a PDF belongs to none of the media
        // collections such as Images.
        val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        val uri = resolver.insert(collection, contentValues)

        // Streams the cached file byte for byte into the new entry, so the PDF is written only
        // once, by writeTo.
        uri?.let { safeUri ->
            resolver.openOutputStream(safeUri)?.use { outputStream ->
                sourceFile.inputStream().use { pdfInputStream ->
                    pdfInputStream.copyTo(outputStream)
                }
            }
        }

        // Null when the insert fails, and in that case nothing is copied.
        return@withContext uri
    }

    /**
     * Picks both the image encoder and the file extension in saveToGallery.
     */
    enum class ExportFormat { JPEG, PNG }

    /**
     * The default "1080p" matches neither "2K" nor "4K", so it falls through to 1080; quality is
     * passed as is to Bitmap.compress, which expects a value from 0 to 100.
     */
    data class ExportOptions(
        val sizePreset: String = "1080p",
        val format: ExportFormat = ExportFormat.JPEG,
        val quality: Int = 95
    )

    /**
     * Only exportBookToPdf emits Saving, and only it may put a non-null Uri in Complete; every
     * flow ends with exactly one of Complete or Error.
     */
    sealed class ExportProgress {
        object Starting : ExportProgress()
        data class Saving (val filename: String) : ExportProgress()
        data class Processing(val pageIndex: Int, val totalPages: Int) : ExportProgress()
        data class Complete(val uri: Uri?) : ExportProgress()
        data class Error(val message: String) : ExportProgress()
    }
}
