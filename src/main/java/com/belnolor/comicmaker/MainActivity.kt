package com.belnolor.comicmaker

import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.belnolor.comicmaker.models.MangaLayout

@Suppress("unused")
fun Context.launchManga(layout: MangaLayout) {
    // Convert the model object to a JSON string
    val json: String = Gson().toJson(layout)
    val activityIntent = Intent(this, EditorActivity::class.java)
    // The layout is passed as a Gson JSON string under "layout_model".
    activityIntent.putExtra("layout_model", json)
    startActivity(activityIntent)
}
