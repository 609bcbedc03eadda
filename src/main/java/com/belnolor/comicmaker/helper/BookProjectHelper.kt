/*
 * Exports a comic book project's pages either as separate images through ExportManager or as one
 * multi-page PDF saved to the shared Documents collection. Both project-level entry points switch
 * to the IO dispatcher and may create one ArtTransfer that every page reuses. For each page they
 * decode the stored image file paths into bitmaps before rendering. The gallery path hands each
 * page's data to exportMangaToGallery, which picks the format and delegates to
 * ExportManager.exportSinglePage. The PDF path renders each page itself with drawManga into an
 * offscreen bitmap, copies it onto a PdfDocument page, writes the document to the cache directory
 * and then copies that file through the ContentResolver.
 */
package com.belnolor.comicmaker.helper

import android.content.ContentValues
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.compose.ui.graphics.Color

import com.belnolor.comicmaker.aitools.ArtTransfer
import com.belnolor.comicmaker.data.export.ExportManager
import com.belnolor.comicmaker.models.CalloutModel
import com.belnolor.comicmaker.models.ImageDrawParam
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.models.TextModel
import com.belnolor.comicmaker.ui.screens.canvases.SFX
import com.belnolor.comicmaker.ui.screens.canvases.drawManga
import com.belnolor.comicmaker.ui.screens.canvases.drawScopeToBitmap

import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MangaBookProjectData.exportToGallery(
    context: Context,
    size: String,
    type: String,
    font: Typeface
) {
    withContext(Dispatchers.IO) {
        // ArtTransfer is only built when the device's supported ABIs include arm64-v8a. Otherwise
        // null is passed down, and the single instance serves all pages.
        val artTransfer = if (Build.SUPPORTED_ABIS.contains("arm64-v8a")){
            ArtTransfer(context)
        } else {
            null
        }

        // Each page is exported on its own. Its image and pop-image maps keep their keys, but the
        // file paths are replaced by bitmaps decoded from disk.
        manga.forEach { data ->
            val images = data.images.mapValues { BitmapFactory.decodeFile(it.value) }
            val popImages = data.imagesPop.mapValues { BitmapFactory.decodeFile(it.value) }
            // A page with a null layout throws here, which aborts the export of that page and
            // every later one.
            val layout = data.layout!!
            val transforms = data.transforms
            val imageDrawParams = data.imageDrawParams
            val sfx = data.sfx
            // Callouts are stored grouped in a map while the exporter takes one flat list, so the
            // groups are concatenated.
            val callouts = data.callouts.values.flatten()
            val texts = data.texts

            exportMangaToGallery(
                context = context,
                layout = layout,
                images = images,
                transforms = transforms,
                imageDrawParams = imageDrawParams,
                sfx = sfx,
                callouts = callouts,
                sizePreset = size,
                texts = texts,
                format = type,
                font = font,
                artTransfer = artTransfer,
                imagesPop = popImages,
                pageColor = Color(data.backgroundColor),
                aspectRatio = aspectRatio
            )
        }
    }
}

suspend fun exportMangaToGallery(
    context: Context,
    layout: MangaLayout,
    images: Map<Int, Bitmap>,
    transforms: Map<Int, Triple<Float, Float, Float>>,
    imageDrawParams: Map<Int, ImageDrawParam>,
    sfx: Map<Int, SFX>,
    callouts: List<CalloutModel>,
    sizePreset: String,
    format: String,
    texts: List<TextModel>,
    font: Typeface,
    artTransfer: ArtTransfer?,
    imagesPop: Map<Int, Bitmap>,
    pageColor: Color,
    aspectRatio: Float // width/height
) {
    val exporter = ExportManager(context)
    // Only the exact string "PNG" selects PNG; any other value, including "png", falls back to
    // JPEG.
    val exportFormat = if (format == "PNG") ExportManager.ExportFormat.PNG else ExportManager.ExportFormat.JPEG
    exporter.exportSinglePage(
        layout = layout,
        images = images,
        imagesPop = imagesPop,
        transforms = transforms,
        imageDrawParams = imageDrawParams,
        sfx = sfx,
        texts = texts,
        callouts = callouts,
        font = font,
        options = ExportManager.ExportOptions(sizePreset = sizePreset, format = exportFormat),
        artTransfer = artTransfer,
        pageColor = pageColor,
        aspectRatio = aspectRatio
    )
}

suspend fun MangaBookProjectData.exportToPDF(
    context: Context,
    font: Typeface
): Uri? {
    return withContext(Dispatchers.IO) {
        val pdfDocument = PdfDocument()
        val artTransfer = if (Build.SUPPORTED_ABIS.contains("arm64-v8a")){
            ArtTransfer(context)
        } else {
            null
        }

        manga.forEachIndexed { i, data ->
            val pageDesignHeight = 2560
            // Every page uses a fixed height of 2560, and its width comes from the project's
            // width/height ratio, truncated: a ratio of 0.75 gives a 1920 x 2560 page.
            val pageDesignWidth = (pageDesignHeight * aspectRatio).toInt()
            // PDF page numbers start at 1, so the first element of manga becomes page 1.
            val pageInfo = PdfDocument.PageInfo.Builder(pageDesignWidth, pageDesignHeight, i + 1).create()
            val page = pdfDocument.startPage(pageInfo)
            val canvas = page.canvas

            val images = data.images.mapValues { BitmapFactory.decodeFile(it.value) }
            val popImages = data.imagesPop.mapValues { BitmapFactory.decodeFile(it.value) }
            // Before drawing, the images pass through getArtisticImages with the page's draw
            // parameters and the possibly null ArtTransfer, while the pop images are drawn as
            // decoded.
            val imgProcessed = getArtisticImages(
                images = images,
                imageDrawParams = data.imageDrawParams,
                artTransfer = artTransfer
            )

            // draw the full page (background + panels) into a bitmap ONCE
            val pageBitmap = drawScopeToBitmap(
                width = pageDesignWidth,
                height = pageDesignHeight,
                density = androidx.compose.ui.unit.Density(Resources.getSystem().displayMetrics.density)
            ) {
                drawManga(
                    layout = data.layout!!,
                    images = imgProcessed,
                    imageTransforms = data.transforms,
                    imageDrawParams = data.imageDrawParams,
                    sfx = data.sfx,
                    callouts = data.callouts.values.flatten(),
                    selectedCallout = null,
                    texts = data.texts,
                    font = font,
                    isExport = true,
                    popImages = popImages,
                    pageColor = Color(data.backgroundColor)
                )
            }

            // The page is filled with the background color first, so any area the bitmap leaves
            // transparent still shows that color.
            canvas.drawColor(data.backgroundColor)

            // draw the pre-rendered page bitmap onto the PDF canvas (cheap)
            canvas.drawBitmap(pageBitmap, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG))

            pdfDocument.finishPage(page)
            // Recycling happens after finishPage, so the bitmap is not released while its page is
            // still open.
            pageBitmap.recycle()
        }

        // The document is first written to a fixed cache file name, so each export overwrites the
        // previous output.pdf.
        val path = context.cacheDir.toString() + "/output.pdf"
        FileOutputStream(path).use { fileOutputStream ->
            pdfDocument.writeTo(fileOutputStream)
        }
        pdfDocument.close()

        // Save PDF to public Documents folder
        val fileName = "${title}-${System.currentTimeMillis()}.pdf"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS)
        }
        val contentResolver = context.contentResolver
        // insert may return null; in that case nothing is copied and the function returns null.
        val uri = contentResolver.insert(MediaStore.Files.getContentUri("external"), values)
        // The cached PDF is found again by name and streamed into the new MediaStore entry. If the
        // output stream cannot be opened, nothing is copied, yet the URI is still returned.
        uri?.let { dest ->
            contentResolver.openOutputStream(dest)?.use { outputStream ->
                context.cacheDir.listFiles()?.firstOrNull { it.name == "output.pdf" }?.inputStream()?.use { it.copyTo(outputStream) }
            }
        }
        uri
    }
}
