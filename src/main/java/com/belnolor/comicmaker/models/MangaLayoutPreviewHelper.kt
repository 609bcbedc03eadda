/*
 * Produces bitmaps for manga layouts in two ways: fetching a remote thumbnail per layout id,
 * cached as a JPEG in the app cache directory, and drawing a local preview from panel polygons.
 * getThumbnail checks the cache file first, then downloads on the IO dispatcher, writes the bytes
 * to the cache and decodes them. generatePreview paints a white canvas and has drawPanel fill each
 * panel's polygon, scaled from a 0–10 grid, with a colour picked by panel index.
 */
package com.belnolor.comicmaker.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object MangaLayoutPreviewHelper {

    // Inisialisasi OkHttp Client (singleton)
    private val client = OkHttpClient()

    /**
     * Must be called from a coroutine; returns null on an HTTP failure, an empty body or any
     * exception, so callers must handle a missing image.
     */
    suspend fun getThumbnail(context: Context, layoutID: String): Bitmap? {
        return withContext(Dispatchers.IO) {
            val file = File(context.cacheDir, "thumb_$layoutID.jpg")

            // Cek apakah gambar sudah tersimpan di cache
            if (file.exists()) {
                // If the cached file fails to decode, control falls through to a fresh download
                // that overwrites the file.
                BitmapFactory.decodeFile(file.absolutePath)?.let { return@withContext it }
            }

            val url =
                "https://assets.example/id/komikus/assets/thumbnails/${layoutID}.jpg"
            val request = Request.Builder().url(url).build()

            try {
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    // A null body yields null without touching the cache file.
                    val bytes = response.body?.bytes() ?: return@withContext null

                    // Simpan ke cache lokal
                    FileOutputStream(file).use { it.write(bytes) }

                    // Decodes from the bytes just written, so the file is not read back.
                    return@withContext BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                } else {
                    return@withContext null
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return@withContext null
            }
        }
    }

    /**
     * Menghasilkan bitmap preview layout komik MangaLayout.
     *
     * @param layout MangaLayout object yang dari JSON, dengan field panels yang punya points (daftar x,y normalized 0-10)
     * @param width Lebar output bitmap
     * @param height Tinggi output bitmap
     * @return Bitmap preview
     */
    fun generatePreview(layout: MangaLayout, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        layout.panels.forEach { panel ->
            drawPanel(canvas, panel, width, height)
        }

        return bitmap
    }

    private fun drawPanel(canvas: Canvas, panel: MangaPanel, bmpWidth: Int, bmpHeight: Int) {
        val path = Path()

        // Konversi titik normalized (0-10) ke pixel bitmap
        val scaleX = bmpWidth / 10f
        // Example: a 400px-wide bitmap gives scaleX 40, so a point with x 2.5 maps to pixel 100.
        val scaleY = bmpHeight / 10f

        val pointsPx = panel.points.map { point ->
            PointF(point.x * scaleX, point.y * scaleY)
        }

        // Panels with no points draw nothing; close() joins the last point back to the first.
        if (pointsPx.isNotEmpty()) {
            path.moveTo(pointsPx[0].x, pointsPx[0].y)
            for (i in 1 until pointsPx.size) {
                path.lineTo(pointsPx[i].x, pointsPx[i].y)
            }
            path.close()

            val paintFill = Paint().apply {
                color = getPanelColor(panel.index)
                style = Paint.Style.FILL
                isAntiAlias = true
            }

            canvas.drawPath(path, paintFill)

            // The stroke is drawn after the fill, so the 4px border stays on top of the colour.
            if (panel.border) {
                val paintStroke = Paint().apply {
                    color = Color.BLACK
                    style = Paint.Style.STROKE
                    strokeWidth = 4f
                    isAntiAlias = true
                }
                canvas.drawPath(path, paintStroke)
            }
        }
    }

    private fun getPanelColor(index: Int): Int {
        val colors = listOf(
            Color.parseColor("#FFF5E1"),
            Color.parseColor("#E1F5FF"),
            Color.parseColor("#E1FFE5"),
            Color.parseColor("#F5E1FF"),
            Color.parseColor("#FFE1E1"),
            Color.parseColor("#FFF9E1"),
            Color.parseColor("#E1FFF9"),
            Color.parseColor("#F0FFE1"),
            Color.parseColor("#FFE1F5"),
            Color.parseColor("#E1E9FF"),
            Color.parseColor("#FFEDE1"),
            Color.parseColor("#E1FFF0")
        )
        // The index wraps by modulo over the 12 colours, so index 13 reuses the colour of index 1.
        return colors[index % colors.size]
    }
}
