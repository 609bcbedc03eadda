package com.belnolor.comicmaker.remote

import android.content.Context
import androidx.core.content.edit

private const val PREF_FAVORITE_LAYOUTS = "favorite_layouts"
private const val KEY_FAVORITE_IDS = "favorite_ids"

/**
 * The ids of the layouts starred on the Templates tab, kept in SharedPreferences so they survive
 * restarts.
 */
fun Context.getFavoriteLayouts(): Set<String> {
    val prefs = getSharedPreferences(PREF_FAVORITE_LAYOUTS, Context.MODE_PRIVATE)
    return prefs.getStringSet(KEY_FAVORITE_IDS, emptySet())?.toSet() ?: emptySet()
}

fun Context.addToFavorite(layoutId: String) {
    val prefs = getSharedPreferences(PREF_FAVORITE_LAYOUTS, Context.MODE_PRIVATE)
    // A new set is stored, since the set SharedPreferences returns must not be changed.
    prefs.edit { putStringSet(KEY_FAVORITE_IDS, getFavoriteLayouts() + layoutId) }
}

fun Context.removeFromFavorite(layoutId: String) {
    val prefs = getSharedPreferences(PREF_FAVORITE_LAYOUTS, Context.MODE_PRIVATE)
    prefs.edit { putStringSet(KEY_FAVORITE_IDS, getFavoriteLayouts() - layoutId) }
}
