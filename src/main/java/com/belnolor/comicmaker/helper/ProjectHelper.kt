/*
 * Saves and loads comic page projects and book projects as JSON files in app storage, and renders
 * a page to a JPEG thumbnail. saveProject writes each page bitmap as a PNG, builds a copy of the
 * project that points at those paths, renders it through saveToFile and then writes the JSON
 * summary. saveToFile decodes the PNGs back from disk, runs getArtisticImages and draws everything
 * with drawManga. All JSON goes through the shared json instance, so files must be read with the
 * same instance they were written with. Page projects live in "projects", and book projects in
 * "manga-projects" with one image folder per book id.
 */
package com.belnolor.comicmaker.helper

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import com.belnolor.comicmaker.aitools.ArtTransfer
import com.belnolor.comicmaker.models.CalloutModel
import com.belnolor.comicmaker.models.ImageDrawParam
import com.belnolor.comicmaker.models.MangaBookProjectData
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.models.MangaProjectData
import com.belnolor.comicmaker.models.TextModel
import com.belnolor.comicmaker.ui.screens.canvases.LineSFX
import com.belnolor.comicmaker.ui.screens.canvases.SFX
import com.belnolor.comicmaker.ui.screens.canvases.drawManga
import com.belnolor.comicmaker.ui.screens.canvases.drawScopeToBitmap
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

/**
 * Registers LineSFX as the only concrete SFX subtype, so SFX values held in a project's sfx map
 * can be encoded and decoded polymorphically; a subtype not registered here cannot be serialized
 * through this module.
 */
val module = SerializersModule {
    polymorphic(SFX::class) {
        subclass(LineSFX::class)
    }
}
/**
 * Each polymorphic SFX object is tagged with a "type" key naming its subclass; JSON written with a
 * different discriminator key would not decode with this instance.
 */
val json = Json {
    serializersModule = module
    classDiscriminator = "type"
}
/**
 * The folder is not created here; saveProject calls mkdirs on it before writing.
 */
fun getProjectDirectory(context: Context): File {
    return File(context.filesDir, "projects")
}
fun getTempDirectory(context: Context): File {
    return context.cacheDir
}
fun getBookProjectDirectory(context: Context): File {
    return File(context.filesDir, "manga-projects")
}
/**
 * Each book's images go in a subfolder named after the book id, which deleteMangaProject removes
 * recursively.
 */
fun getMangaBookImagesDirectory(context: Context, data: MangaBookProjectData): File {
    return File(getBookProjectDirectory(context), data.id)
}
/**
 * Stacks up to five page thumbnails into one 9:16 bitmap. Each page is drawn at 80% size, one step
 * further right and down than the one before, so the last path ends on top; files that do not
 * decode are skipped.
 */
suspend fun getThumbnail(paths: List<String>): Bitmap = withContext(Dispatchers.IO) {
    val width = 360
    val height = 640
    val thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(thumb)
    val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    val pageWidth = width * 0.8f
    val pageHeight = height * 0.8f
    // With a 360x640 canvas and 80% pages (288x512), each step is 18 px across and 32 px down, so
    // the fifth page (i = 4) starts at (72, 128) and ends exactly at the canvas's right and bottom
    // edges.
    val stepX = (width - pageWidth) / 4
    val stepY = (height - pageHeight) / 4
    // Only the first five paths are used, because four steps exactly fill the spare margin.
    paths.take(5).forEachIndexed { i, path ->
        val page = BitmapFactory.decodeFile(path) ?: return@forEachIndexed
        val left = i * stepX
        val top = i * stepY
        canvas.drawBitmap(page, null, RectF(left, top, left + pageWidth, top + pageHeight), paint)
    }
    thumb
}
/**
 * Maps each image to its processed version and keeps the original keys; for one index an
 * artisticEffect wins over an artStyle, and an image with neither is returned unchanged.
 */
suspend fun getArtisticImages(
    images : Map<Int, Bitmap>,
    imageDrawParams: Map<Int, ImageDrawParam>,
    artTransfer: ArtTransfer?
): Map<Int, Bitmap> = withContext(Dispatchers.Default) {
    images.mapValues { (i, bmp) ->
        imageDrawParams[i]?.artisticEffect?.let { ae ->
            return@mapValues ae.artEffect.processBitmap(bmp)
        }

        // The style is applied only when artTransfer exists and returns a bitmap; otherwise the
        // original bitmap is kept, so a device without ArtTransfer still gets an unstyled image.
        imageDrawParams[i]?.artStyle?.let { s ->
            val b = artTransfer?.transfer(bmp, s)
            return@mapValues b ?: bmp
        }

        return@mapValues bmp
    }
}
suspend fun saveToFile(
    context: Context,
    data: MangaProjectData,
    saveTo: File,
    artTransfer: ArtTransfer?,
    font: Typeface,
    height: Int
): File {
    // Width follows the project's aspect ratio and is truncated, e.g. a height of 1024 with
    // aspectRatio 0.5625 gives 576.
    val width = (height * data.aspectRatio).toInt()
    // Images are read back from the file paths in data, so those files must already exist when
    // this runs.
    val images = data.images.mapValues { (_, filePath) ->
         BitmapFactory.decodeFile(filePath)
    }
    val imagesPop = data.imagesPop.mapValues { (_, filePath) ->
         BitmapFactory.decodeFile(filePath)
    }
    val processedImages = getArtisticImages(
        images,
        data.imageDrawParams,
        artTransfer
    )
    // Load each callout element asset once; assets that fail to load are skipped
    val calloutBitmaps = LinkedHashMap<String, ImageBitmap>()
    data.callouts.values.flatten().forEach { model ->
        val asset = model.elementAsset
        // The containsKey check means an asset shared by several callouts is opened and decoded
        // only once.
        if (asset != null && !calloutBitmaps.containsKey(asset)) {
            try {
                context.assets.open(asset).use { stream ->
                    val bmp = BitmapFactory.decodeStream(stream)
                    // A stream that decodes to null throws at the not-null assertion, and the
                    // empty catch below then leaves that asset out of the cache.
                    calloutBitmaps[asset] = bmp!!.asImageBitmap()
                }
            } catch (e: Exception) {
            }
        }
    }
    // This block runs only inside drawScopeToBitmap, so a project without a layout throws there
    // and no file is written.
    val draw : DrawScope.() -> Unit = {
        val layout = data.layout?: throw NullPointerException()
        drawManga(
            layout = layout,
            images = processedImages,
            imageTransforms = data.transforms,
            imageDrawParams = data.imageDrawParams,
            sfx = data.sfx,
            callouts = data.callouts.values.flatten(),
            selectedCallout = null,
            texts = data.texts,
            font = font,
            isExport = false,
            popImages = imagesPop,
            pageColor = Color(data.backgroundColor),
            assetCache = calloutBitmaps
        )
    }
    // Density comes from the system display metrics, not from the target height, so density-based
    // sizes in the drawing convert at the device's screen scale.
    val bitmap = drawScopeToBitmap(
        width = width,
        height = height,
        density = Density(Resources.getSystem().displayMetrics.density),
        drawBlock = draw
    )
    // The target file is overwritten with a JPEG at quality 90.
    FileOutputStream(saveTo).use { out ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
    }
    return saveTo
}
/**
 * Writes every page image to baseDir, renders the thumbnail from those files and stores the JSON
 * summary, whose updatedAt is the time of this save. The images must be written first because
 * saveToFile reads them back by path.
 */
suspend fun saveProject(
    context: Context,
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
    referenceSize: Size,
    baseDir: File = getProjectDirectory(context)
): MangaProjectData {
    Log.e("EditorActivity", "Saving page with")
    val projectId = projectData.id

// Create the project folder
    baseDir.mkdirs()
    // ArtTransfer is created only on devices that report the arm64-v8a ABI; elsewhere it is null
    // and getArtisticImages skips art styles in the thumbnail.
    val isArm64 =
        Build.SUPPORTED_ABIS.contains("arm64-v8a")
    val artTransfer = if (isArm64) {
        ArtTransfer(context)
    } else {
        null
    }
    // Save images
    val imagePaths = LinkedHashMap<Int, String>()
    val imagePopPaths = LinkedHashMap<Int, String>()
    images.forEach { (index, bitmap) ->
        val file = File(baseDir, "${projectId}_$index.png")
        file.outputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 95, out)
        }
        imagePaths[index] = file.absolutePath
    }
    imagesPop.forEach { (index, bitmap) ->
        val file = File(baseDir, "${projectId}_$index-pop.png")
        file.outputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 95, out)
        }
        imagePopPaths[index] = file.absolutePath
    }
    val thumbFile = File(baseDir, "$projectId-thumb.jpg")
    // The copy points at the freshly written paths, so the thumbnail shows exactly what is being
    // saved, rendered at a height of 1024.
    val toBeThumbed = projectData.copy(
        layout = layout,
        images = imagePaths,
        imagesPop = imagePopPaths,
        transforms = transforms,
        imageDrawParams = imageDrawParams,
        sfx = sfx,
        callouts = callouts,
        texts = texts,
    )
    saveToFile(context, toBeThumbed, thumbFile, artTransfer, font, 1024)
// Create a summary of the project
    val summaryForSaving = MangaProjectData(
        id = projectId,
        layout = layout,
        images = imagePaths,
        imagesPop = imagePopPaths,
        thumbnailPath = thumbFile.absolutePath,
        backgroundColor = projectData.backgroundColor,
        createdAt = projectData.createdAt,
        updatedAt = System.currentTimeMillis(),
        aspectRatio = projectData.aspectRatio,
        transforms = transforms,
        imageDrawParams = imageDrawParams,
        sfx = sfx,
        callouts = callouts,
        texts = texts,
    )
// Save project summary to JSON
    val projectJson = json.encodeToString(summaryForSaving)
    // Saving again with the same id replaces the earlier JSON file.
    val projectFile = File(baseDir, "$projectId.json")
    projectFile.writeText(projectJson)
    // The toast is shown on the main dispatcher, because a toast must be shown from the main
    // thread.
    withContext(Dispatchers.Main) {
        Toast.makeText(
            context,
            "Project saved: ${projectFile.name}",
            Toast.LENGTH_LONG
        ).show()
    }
    return summaryForSaving
}
/**
 * Returns true when any matching file was found. The flag is set when a file exists, not when
 * delete succeeds, so a failed delete still counts.
 */
fun deleteProject(context: Context, projectId: String): Boolean {
    var deletedAny = false
    val projectDir = getProjectDirectory(context)
    if (!projectDir.exists()) return false
    // Delete JSON
    val jsonFile = File(projectDir, "$projectId.json")
    if (jsonFile.exists()) {
        jsonFile.delete()
        deletedAny = true
    }
    // Delete Thumbnail
    val thumbFile = File(projectDir, "$projectId-thumb.jpg")
    if (thumbFile.exists()) {
        thumbFile.delete()
        deletedAny = true
    }
    // Delete Images
    projectDir.listFiles()?.forEach { file ->
        if (file.name.startsWith(projectId)
        ) {
            Log.e("DELETE", "Deleting file: ${file.name}")
            file.delete()
            deletedAny = true
        }
    }
    return deletedAny
}
/**
 * Works like deleteProject and uses the projectId argument rather than the receiver's own id.
 */
fun MangaProjectData.delete(context: Context, projectId: String): Boolean {
    var deletedAny = false
    val projectDir = getProjectDirectory(context)
    if (!projectDir.exists()) return false
    // Delete JSON
    val jsonFile = File(projectDir, "$projectId.json")
    if (jsonFile.exists()) {
        jsonFile.delete()
        deletedAny = true
    }
    // Delete Thumbnail
    val thumbFile = File(projectDir, "$projectId-thumb.jpg")
    if (thumbFile.exists()) {
        thumbFile.delete()
        deletedAny = true
    }
    // Delete Images
    projectDir.listFiles()?.forEach { file ->
        if (file.name.startsWith(projectId)
        ) {
            Log.e("DELETE", "Deleting file: ${file.name}")
            file.delete()
            deletedAny = true
        }
    }
    return deletedAny
}
/**
 * Every .json file in the projects folder is decoded, so one file that cannot be parsed makes the
 * whole call throw. The result is sorted by updatedAt, newest first.
 */
suspend fun getProjectListManga(
    context: Context
): List<MangaProjectData> = withContext(Dispatchers.IO) {
    val projectDir = getProjectDirectory(context)
    if (!projectDir.exists()) {
        return@withContext emptyList() // return empty list if no projects
    }
    val projects = projectDir.listFiles()
        // pick only JSON project files
        ?.filter { it.extension == "json" }
        // map JSON to MangaProjectData
        ?.map { jsonFile ->
            val jsonText = jsonFile.readText()
            json.decodeFromString<MangaProjectData>(jsonText)
        }
        // sort by updatedAt descending (most recent first)
        ?.sortedByDescending { it.updatedAt }
        // fallback to empty list if null
        ?: emptyList()
    return@withContext projects
}
/**
 * Reads the same way from the book projects folder: one bad file fails the whole list, and the
 * newest projects come first.
 */
suspend fun getMangaBookProjects(
    context: Context
): List<MangaBookProjectData> = withContext(Dispatchers.IO) {
    val projectDir = getBookProjectDirectory(context)
    if (!projectDir.exists()) {
        return@withContext emptyList() // return empty list if no projects
    }
    val projects = projectDir.listFiles()
        // pick only JSON project files
        ?.filter { it.extension == "json" }
        // map JSON to MangaBookProjectData
        ?.map { jsonFile ->
            val jsonText = jsonFile.readText()
            Log.e("EditorActivity", "JSON: ${jsonFile.absolutePath}")
            Log.e("EditorActivity", "JSON: $jsonText")
            json.decodeFromString<MangaBookProjectData>(jsonText)
        }
        // sort by updatedAt descending (most recent first)
        ?.sortedByDescending { it.updatedAt }
        // fallback to empty list if null
        ?: emptyList()
    return@withContext projects
}
/**
 * Not a suspend function, so the file read runs on the caller's thread. A missing folder or file
 * gives a new MangaBookProjectData with only the requested id set.
 */
fun getMangaBookProjectWithID(
    context: Context,
    id: String,
): MangaBookProjectData {
    val projectDir = getBookProjectDirectory(context)
    if (!projectDir.exists()) {
        return MangaBookProjectData(id = id)
    }
    return File(projectDir, "$id.json")
        // use the project file only if it exists
        .takeIf { it.exists() }
        // map JSON to MangaBookProjectData
        ?.let { jsonFile ->
            val jsonText = jsonFile.readText()
            json.decodeFromString<MangaBookProjectData>(jsonText)
        }
        // fallback to an empty project if missing
        ?: MangaBookProjectData(id = id)
}
suspend fun saveBookProject(
    context: Context,
    mangaBookProjectData: MangaBookProjectData,
): String {
    Log.e("EditorActivity", "Saving page with ${mangaBookProjectData.id}")
    // An empty id or either placeholder id gets a fresh random UUID. The id used is returned, and
    // the caller must keep it, because the passed-in object is not changed.
    val projectId = if (
    mangaBookProjectData.id.isEmpty() ||
    mangaBookProjectData.id == "add-new-project" ||
    mangaBookProjectData.id == "non-project"
    ) {
        UUID.randomUUID().toString()
    } else {
        mangaBookProjectData.id
    }
// Create the book projects folder
    val baseDir = getBookProjectDirectory(context)
    baseDir.mkdirs()
// Create a summary of the project
    val projectJson = json.encodeToString(mangaBookProjectData.copy(id = projectId))
    val projectFile = File(baseDir, "$projectId.json")
    projectFile.writeText(projectJson)
    withContext(Dispatchers.Main) {
        Toast.makeText(
            context,
            "Project saved: ${projectFile.name}",
            Toast.LENGTH_LONG
        ).show()
    }
    return projectId
}
/**
 * Runs on a new IO scope that is not tied to any lifecycle. It removes the book's image folder and
 * then the JSON file whose name exactly matches the id, and calls onDeleted on the main thread
 * afterwards.
 */
fun deleteMangaProject(
    context: Context,
    mangaBookProjectData: MangaBookProjectData,
    onDeleted: ()-> Unit,
) {
    val scope = CoroutineScope(Dispatchers.IO)
    scope.launch {
        val baseDir = getMangaBookImagesDirectory(context, mangaBookProjectData)
        baseDir.deleteRecursively()
        val jsonFile = getBookProjectDirectory(context).listFiles()
            ?.find { it.name == "${mangaBookProjectData.id}.json" }
        jsonFile?.delete()
        withContext(Dispatchers.Main) {
            onDeleted()
        }
    }
}
/**
 * Does the same as saveBookProject without the log line: placeholder ids are replaced by a UUID,
 * the JSON is written or overwritten, and the id used is returned.
 */
suspend fun saveBookProjectsPage(
    context: Context,
    mangaBookProjectData: MangaBookProjectData,
    ): String {
    val projectId = if (
        mangaBookProjectData.id.isEmpty() ||
        mangaBookProjectData.id == "add-new-project" ||
        mangaBookProjectData.id == "non-project"
    ) {
        UUID.randomUUID().toString()
    } else {
        mangaBookProjectData.id
    }
// Create the book projects folder
    val baseDir = getBookProjectDirectory(context)
    baseDir.mkdirs()
// Create a summary of the project
    val projectJson = json.encodeToString(mangaBookProjectData.copy(id = projectId))
    val projectFile = File(baseDir, "$projectId.json")
    projectFile.writeText(projectJson)
    withContext(Dispatchers.Main) {
        Toast.makeText(
            context,
            "Project saved: ${projectFile.name}",
            Toast.LENGTH_LONG
        ).show()
    }
    return projectId
}
