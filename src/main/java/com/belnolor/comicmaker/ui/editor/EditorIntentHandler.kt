package com.belnolor.comicmaker.ui.editor

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.Gson
import com.belnolor.comicmaker.helper.json
import com.belnolor.comicmaker.helper.getMangaBookProjectWithID
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.models.MangaProjectData
import java.io.File
import java.util.UUID
import kotlinx.serialization.decodeFromString

/**
 * Reads the editor extras from the intent and builds the initial editor state.
 */
class EditorIntentHandler(
    private val context: Context,
    private val intent: Intent,
) {

    data class EditorInitData(
        val layout: MangaLayout,
        val projectData: MangaProjectData,
        val bookProjectData: MangaBookProjectData?,
        val currentPageIndex: Int,
        val initialImages: Map<Int, Bitmap>,
        val initialImagesPop: Map<Int, Bitmap>,
        val isNewPage: Boolean,
        val isNewProject: Boolean,
        val aspectRatio: Float
    )

    private val jsonFromIntent: String? = intent.getStringExtra("layout_model")
    private val projectId: String? = intent.getStringExtra("project_id")
    private val bookId: String? = intent.getStringExtra("book_id")
    /**
     * -1 marks that no page index was sent.
     */
    private val initialPageIndex: Int = intent.getIntExtra("current_page_index", -1)

    fun parse(): EditorInitData? {
        var pageIndex = initialPageIndex

        // Bitmaps loaded from the image file paths of the page
        var bitmapsMap = mapOf<Int, Bitmap>()
        var bitmapsPopMap = mapOf<Int, Bitmap>()
        var isNewPage = false
        var isNewProject = false

        // Determine book project early for page-index handling
        val bookData = bookId?.let {
            val id = if (it == "add-new-project") UUID.randomUUID().toString() else it
            getMangaBookProjectWithID(context, id).also { bookModel ->
                // If no valid pageIndex provided, point past the last page
                if (pageIndex == -1 || pageIndex >= bookModel.manga.size) {
                    pageIndex = bookModel.manga.size
                }
                // Mark as new project if book has no pages
                isNewProject = it == "add-new-project" || bookModel.manga.isEmpty()
            }
        }

        // Parse project data (single page)
        var projectData: MangaProjectData? = null
        var layout: MangaLayout?

        when {
            // CASE 1: Open existing standalone project (projectId with .json file)
            projectId != null && bookData == null -> {
                val jsonFile = File(context.filesDir, "projects/$projectId.json")
                when {
                    // If the saved file is missing, a fresh project is built from the layout
                    // extra. With no extra there is nothing to open.
                    !jsonFile.exists() -> {
                        // Project file not found, fallback to creating from layout
                        if (jsonFromIntent != null) {
                            layout = Gson().fromJson(jsonFromIntent, MangaLayout::class.java)
                            // Gson can return null here despite the declared non-null type.
                            if (layout == null) return null
                            projectData = MangaProjectData(UUID.randomUUID().toString(), layout)
                            isNewPage = true
                        } else {
                            return null
                        }
                    }
                    else -> {
                        // Load existing project from disk
                        projectData = json.decodeFromString<MangaProjectData>(jsonFile.readText())
                        layout = projectData.layout

                        // Load bitmaps from paths in the loaded data
                        bitmapsMap = projectData.images.mapNotNull { (index, path) ->
                            BitmapFactory.decodeFile(path)?.let { index to it }
                        }.toMap()
                        bitmapsPopMap = projectData.imagesPop.mapNotNull { (index, path) ->
                            BitmapFactory.decodeFile(path)?.let { index to it }
                        }.toMap()
                    }
                }
            }
            // CASE 2: Create new project with provided layout
            jsonFromIntent != null && bookData == null -> {
                isNewPage = true
                layout = Gson().fromJson(jsonFromIntent, MangaLayout::class.java)
                val projectId = UUID.randomUUID().toString()
                projectData = MangaProjectData(id = projectId, layout = layout)
            }
            // CASE 3: Open a page of a book project
            // Book loaded, use layout from intent if provided
            bookData != null -> {
                // The intent layout is used only if the page does not exist yet. An existing page
                // replaces it with its stored layout.
                layout = jsonFromIntent?.let { Gson().fromJson(it, MangaLayout::class.java) }

                // Load existing project data from book page or create new
                projectData = bookData.manga.getOrNull(pageIndex)
                if (projectData != null) {
                    // Existing page with layout from project
                    layout = projectData.layout
                    bitmapsMap = projectData.images.mapNotNull { (index, path) ->
                        BitmapFactory.decodeFile(path)?.let { index to it }
                    }.toMap()
                    bitmapsPopMap = projectData.imagesPop.mapNotNull { (index, path) ->
                        BitmapFactory.decodeFile(path)?.let { index to it }
                    }.toMap()
                } else {
                    // New page, create with layout from intent
                    val newLayout = layout ?: return null
                    projectData = MangaProjectData(UUID.randomUUID().toString(), newLayout)
                    isNewPage = true
                }
            }
            else -> return null
        }

        // Validate we have a layout
        if (layout == null) return null

        /**
         * Pages opened from a book take the book's ratio. Every branch that reaches here has
         * assigned projectData.
         */
        val aspectRatio = bookData?.aspectRatio ?: projectData!!.aspectRatio

        return EditorInitData(
            layout = layout,
            projectData = projectData!!,
            bookProjectData = bookData,
            currentPageIndex = pageIndex,
            initialImages = bitmapsMap,
            initialImagesPop = bitmapsPopMap,
            isNewPage = isNewPage,
            isNewProject = isNewProject,
            aspectRatio = aspectRatio
        )
    }
}
