package com.belnolor.comicmaker.data.repository

import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.belnolor.comicmaker.aitools.ArtTransfer
import com.belnolor.comicmaker.models.CalloutModel
import com.belnolor.comicmaker.models.ImageDrawParam
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.models.MangaProjectData
import com.belnolor.comicmaker.models.TextModel
import com.belnolor.comicmaker.ui.screens.canvases.SFX

/**
 * Single-page projects are loaded and deleted by String id. Books are loaded by id but saved,
 * deleted and exported through the whole MangaBookProjectData.
 */
interface ProjectRepository {

    // Load project data and images
    suspend fun loadProject(projectId: String): MangaProjectData?
    suspend fun loadProjectImages(project: MangaProjectData): Map<Int, Bitmap>

    /**
     * Pop images come back in their own map and go into saveProject as imagesPop, separate from
     * the main images map.
     */
    suspend fun loadProjectPopImages(project: MangaProjectData): Map<Int, Bitmap>

    /**
     * Persist all project data including positions, effects, and pop-image metadata.
     */
    suspend fun saveProject(
        layout: MangaLayout,
        projectData: MangaProjectData,
        images: Map<Int, Bitmap>,
        imagesPop: Map<Int, Bitmap>,
        transforms: Map<Int, Triple<Float, Float, Float>>,
        imageDrawParams: Map<Int, ImageDrawParam>,
        sfx: Map<Int, SFX>,
        callouts: Map<Int, List<CalloutModel>>,
        texts: List<TextModel>,
        font: Typeface,
        canvasSize: Size,
    ): MangaProjectData

    /**
     * Export the project as a flattened image. All added elements and panel effects are baked
     * into the pixels — the saved file never carries layer metadata.
     *
     * Returns the public Uri of the saved file in the device gallery.
     */
    suspend fun exportToGallery(
        layout: MangaLayout,
        images: Map<Int, Bitmap>,
        imagesPop: Map<Int, Bitmap>,
        transforms: Map<Int, Triple<Float, Float, Float>>,
        imageDrawParams: Map<Int, ImageDrawParam>,
        sfx: Map<Int, SFX>,
        callouts: List<CalloutModel>,
        texts: List<TextModel>,
        font: Typeface,
        sizePreset: String,
        format: String,
        artTransfer: ArtTransfer?,
        pageColor: Color,
        aspectRatio: Float

    ): Uri?

    // List saved projects for the library screen
    suspend fun getProjectList(): List<MangaProjectData>

    // Book projects
    suspend fun saveBookProject(bookProject: MangaBookProjectData)
    suspend fun loadBookProject(bookId: String): MangaBookProjectData
    suspend fun getBookProjectList(): List<MangaBookProjectData>
    suspend fun deleteBookProject(bookProject: MangaBookProjectData)
    suspend fun exportBookToPdf(bookProject: MangaBookProjectData, font: Typeface): Uri?
    /**
     * Takes the same page inputs as saveProject plus the owning book. As with saveProject,
     * callouts are grouped by Int key here, whereas exportToGallery takes one flat list.
     */
    suspend fun saveBookPage(
        bookProject: MangaBookProjectData,
        layout: MangaLayout,
        projectData: MangaProjectData,
        images: Map<Int, Bitmap>,
        imagesPop: Map<Int, Bitmap>,
        transforms: Map<Int, Triple<Float, Float, Float>>,
        imageDrawParams: Map<Int, ImageDrawParam>,
        sfx: Map<Int, SFX>,
        callouts: Map<Int, List<CalloutModel>>,
        texts: List<TextModel>,
        font: Typeface,
        canvasSize: Size,
    ): MangaProjectData

    /**
     * Removes a single-page project by id; books go through deleteBookProject instead.
     */
    suspend fun deleteProject(projectId: String)

}
