/*
 * Builds the layout list from JSON, first from files the remote helper lists and then from
 * assets/layouts, with each layout's id being its file name without ".json". It also maps
 * ten-by-ten grid points to pixels and lists the callout texts and element paths found in asset
 * folders.
 */
package com.belnolor.comicmaker.helper

import android.content.Context
import androidx.compose.ui.geometry.Offset
import com.google.gson.Gson
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.models.PanelPoint
import com.belnolor.comicmaker.remote.RemoteAssetsHelper

fun loadLayoutsFromAssets(context: Context): List<MangaLayout> {
    val layouts = mutableListOf<MangaLayout>()
    val gson = Gson()
    val remoteHelper = RemoteAssetsHelper(context)

    // Remote layouts come first in the result. Names with no file are skipped, and a name that is
    // also bundled gives two layouts with the same id.
    remoteHelper.getAllLayouts().forEach { fileName ->
        remoteHelper.getTemplateFile(fileName)?.let { file ->
            file.bufferedReader().use { reader ->
                try {
                    // A parse failure becomes null, which skips only this file.
                    gson.fromJson(reader, MangaLayout::class.java)
                } catch (e: Exception) {
                    null
                }?.let { layout ->
                    layout.id = fileName.removeSuffix(".json")
                    layouts.add(layout)
                }
            }
        }
    }

    // Also load the layouts bundled in the app's assets
    context.assets.list("layouts")?.forEach { fileName ->
        val json = context.assets.open("layouts/$fileName").bufferedReader().use { it.readText() }
        val layout = try {
            gson.fromJson(json, MangaLayout::class.java)
        } catch (e: Exception) {
            null
        } ?: return@forEach
        layout.id = fileName.removeSuffix(".json")
        layouts.add(layout)
    }
    return layouts
}

/**
 * There are ten cells per side, so on a 500-pixel width, x = 3 lands at 150.
 */
fun PanelPoint.toPx(width: Float, height: Float): Offset {
    val cellSizePx = width / 10f
    val cellSizePy = height / 10f
    return Offset(x * cellSizePx, y * cellSizePy)
}

/**
 * Each folder is paired with the full text of its files, and a folder with no files yields an
 * empty list.
 */
fun calloutLists(context: Context): List<Pair<String, List<String>>> {
    val assets = context.assets
    return listOf(
        "normal-speech", "shootout-speech", "inner-monologue", "naration-box", "sfx"
    ).map { folder ->
        folder to assets.list("speech/$folder")?.map { file ->
            assets.open("speech/$folder/$file").bufferedReader().use { it.readText() }
        }.orEmpty()
    }
}

/**
 * Returns asset paths, not contents.
 */
fun elementLists(context: Context): List<Pair<String, List<String>>> {
    val assets = context.assets
    return listOf(
        "doodle",
        "effects",
        "flower",
        "fruits"
    ).map { folder ->
        folder to assets.list("elements/$folder")?.map { file ->
            "elements/$folder/$file"
        }.orEmpty()
    }
}
