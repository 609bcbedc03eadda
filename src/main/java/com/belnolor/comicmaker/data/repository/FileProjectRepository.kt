/*
 * Stores comic page projects and book projects in the app's internal files directory, and turns
 * them into exported images or PDFs. Every suspend method moves its work onto Dispatchers.IO and
 * hands it to imported top-level helpers or to one shared ExportManager, adding little logic of
 * its own. Standalone pages are saved into a "projects" folder and read back from "<id>.json"
 * files there. A book page is saved into the book's image directory, merged into the book's page
 * list, and then the whole book is saved again.
 */
package com.belnolor.comicmaker.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.util.Log

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.geometry.Size

import com.belnolor.comicmaker.aitools.ArtTransfer
import com.belnolor.comicmaker.data.export.ExportManager
import com.belnolor.comicmaker.helper.deleteMangaProject
import com.belnolor.comicmaker.helper.deleteProject
import com.belnolor.comicmaker.helper.json
import com.belnolor.comicmaker.helper.getMangaBookImagesDirectory
import com.belnolor.comicmaker.helper.getMangaBookProjectWithID
import com.belnolor.comicmaker.helper.getMangaBookProjects
import com.belnolor.comicmaker.helper.getProjectListManga
import com.belnolor.comicmaker.helper.saveBookProject
import com.belnolor.comicmaker.helper.saveProject
import com.belnolor.comicmaker.models.CalloutModel
import com.belnolor.comicmaker.models.ImageDrawParam
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.models.MangaProjectData
import com.belnolor.comicmaker.models.TextModel
import com.belnolor.comicmaker.ui.screens.canvases.SFX

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.lastOrNull
import kotlinx.coroutines.withContext

/**
 * File-based implementation of ProjectRepository.
 * Wraps the ProjectHelper functions and the ExportManager.
 */
class FileProjectRepository(private val context: Context) : ProjectRepository {

    /**
     * Created once with the repository's context and shared by both export methods.
     */
    private val exportManager = ExportManager(context)

    companion object {
        private const val TAG = "FileProjectRepository"
        private const val PROJECTS_DIR = "projects"
        private const val BOOK_PROJECTS_DIR = "bookProjects"
    }

    /**
     * mkdirs runs on every call, so the folder exists before any save or load touches it; when the
     * folder already exists it simply returns false, and that result is ignored.
     */
    private fun getProjectDir(): File {
        val dir = File(context.filesDir, PROJECTS_DIR)
        dir.mkdirs()
        return dir
    }

    private fun getBookProjectDir(): File {
        val dir = File(context.filesDir, BOOK_PROJECTS_DIR)
        dir.mkdirs()
        return dir
    }

    override suspend fun saveProject(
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
        canvasSize: Size
    ): MangaProjectData = withContext(Dispatchers.IO) {
        // This call matches the imported helper, not this member, because it passes the context
        // and a target directory as extra arguments. The helper's returned MangaProjectData is
        // passed straight back.
        saveProject(
            context,
            layout,
            projectData,
            images,
            imagesPop,
            transforms,
            imageDrawParams,
            sfx,
            callouts,
            texts,
            font,
            canvasSize,
            getProjectDir()
        )
    }

    /**
     * A missing file and any read or decode exception both yield null, so callers cannot tell an
     * absent project from a corrupt one; only the exception case is logged under TAG.
     */
    override suspend fun loadProject(projectId: String): MangaProjectData? = withContext(Dispatchers.IO) {
        val file = File(getProjectDir(), "$projectId.json")
        if (!file.exists()) return@withContext null
        try {
            val jsonString = file.readText()
            json.decodeFromString<MangaProjectData>(jsonString)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load project: $projectId", e)
            null
        }
    }

    override suspend fun loadProjectImages(project: MangaProjectData): Map<Int, Bitmap> = withContext(Dispatchers.IO) {
        // decodeFile returns null for a missing or unreadable file, and those entries are filtered
        // out. The result can therefore have fewer keys than project.images, and
        // callers must not assume every slot has a bitmap.
        project.images.mapValues { (_, path) ->
            BitmapFactory.decodeFile(path)
        }.filterValues { it != null }
    }

    /**
     * Uses the same filtering as loadProjectImages: pop-image paths that fail to decode are
     * dropped rather than kept as null entries.
     */
    override suspend fun loadProjectPopImages(project: MangaProjectData): Map<Int, Bitmap> = withContext(Dispatchers.IO) {
        project.imagesPop.mapValues { (_, path) ->
            BitmapFactory.decodeFile(path)
        }.filterValues { it != null }
    }

    override suspend fun deleteProject(projectId: String) {
        withContext(Dispatchers.IO) {
            // Resolves to the imported helper because it takes the context as well as the id.
            deleteProject(context, projectId)
        }
    }

    override suspend fun getProjectList(): List<MangaProjectData> = withContext(Dispatchers.IO) {
        getProjectListManga(context)
    }

    override suspend fun saveBookProject(bookProject: MangaBookProjectData) {
        withContext(Dispatchers.IO) {
            saveBookProject(context, bookProject)
        }
    }

    override suspend fun loadBookProject(bookId: String): MangaBookProjectData = withContext(Dispatchers.IO) {
        getMangaBookProjectWithID(context, bookId)
    }

    override suspend fun getBookProjectList(): List<MangaBookProjectData> = withContext(Dispatchers.IO) {
        getMangaBookProjects(context)
    }

    override suspend fun deleteBookProject(bookProject: MangaBookProjectData) {
        withContext(Dispatchers.IO) {
            // The helper's callback is given an empty lambda, so its completion signal is ignored;
            // this method returns as soon as the helper call returns.
            deleteMangaProject(context, bookProject) { }
        }
    }

    override suspend fun saveBookPage(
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
        canvasSize: Size
    ): MangaProjectData = withContext(Dispatchers.IO) {
        // Save the page project to the book's directory
        val bookImagesDir = getMangaBookImagesDirectory(context, bookProject)
        // Uses the same helper as saveProject, but writes into the book's image directory instead
        // of the shared "projects" folder.
        val savedProject = saveProject(
            context,
            layout,
            projectData,
            images,
            imagesPop,
            transforms,
            imageDrawParams,
            sfx,
            callouts,
            texts,
            font,
            canvasSize,
            bookImagesDir
        )

        // Update the book project with the new page
        val updatedManga = if (bookProject.manga.any { it.id == savedProject.id }) {
            // An existing page is replaced in place, so page order is kept and every entry with
            // that id is swapped. For example, saving b' with b's id into [a, b, c] gives [a, b',
            // c], while a new page d gives [a, b, c, d].
            bookProject.manga.map {
                if (it.id == savedProject.id) savedProject else it
            }
        } else {
            bookProject.manga + savedProject
        }

        val updatedBookProject = bookProject.copy(manga = updatedManga)
        // Calls this class's own saveBookProject, which nests another IO context. Because copy
        // builds a new object, the caller's bookProject still holds the old page list and must be
        // reloaded to see the change.
        saveBookProject(updatedBookProject)

        savedProject
    }

    override suspend fun exportToGallery(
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
    ): Uri? = withContext(Dispatchers.IO) {
        // Only the exact string "PNG" selects PNG; any other value, including "png", falls back to
        // JPEG.
        val exportFmt = if (format == "PNG") ExportManager.ExportFormat.PNG else ExportManager.ExportFormat.JPEG
        val options = ExportManager.ExportOptions(sizePreset, exportFmt)
        // Unlike the save methods, callouts arrive here as one flat list rather than a map keyed
        // by slot.
        exportManager.exportSinglePage(
            layout, images, imagesPop, transforms, imageDrawParams,
            sfx, callouts, texts, font, options,
            artTransfer,
            pageColor,
            aspectRatio
        )
    }

    /**
     * The progress flow is collected to its end and every intermediate event is discarded. The PDF
     * Uri is returned only when the final event is Complete; an empty flow or any other final
     * event yields null. No progress callback is passed to the ExportManager.
     */
    override suspend fun exportBookToPdf(
        bookProject: MangaBookProjectData,
        font: Typeface
    ): Uri? = withContext(Dispatchers.IO) {
        // Use the final complete progress
        exportManager.exportBookToPdf(bookProject, font, null)
            .lastOrNull()
            ?.let { if (it is ExportManager.ExportProgress.Complete) it.uri else null }
    }
}
