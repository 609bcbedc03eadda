package com.belnolor.comicmaker.ui.compose

import android.graphics.Bitmap
import com.belnolor.comicmaker.models.CalloutModel
import com.belnolor.comicmaker.models.TextModel

/**
 * One row of the elements sheet: a panel with its image (null when empty), a text or a callout.
 */
sealed class ElementItem {
    data class Panel(val index: Int, val image: Bitmap?) : ElementItem()
    data class Text(val model: TextModel) : ElementItem()
    data class Callout(val model: CalloutModel) : ElementItem()
}
