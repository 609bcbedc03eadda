package com.belnolor.comicmaker.ui.screens

import android.content.Context
import android.content.Intent
import com.belnolor.comicmaker.EditorActivity
import com.belnolor.comicmaker.models.MangaBookProjectData

/**
 * Opens a page in the page editor: a page of a book by the book id and the page's index in it, a
 * standalone page by its own id.
 */
fun Context.launchProjectEditor(pageId: String, book: MangaBookProjectData?) {
    val intent = Intent(this, EditorActivity::class.java)
    if (book != null) {
        intent.putExtra("book_id", book.id)
        intent.putExtra("current_page_index", book.manga.indexOfFirst { it.id == pageId })
    } else {
        intent.putExtra("project_id", pageId)
    }
    startActivity(intent)
}
