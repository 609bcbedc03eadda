package com.belnolor.comicmaker.ui.compose

/**
 * Which menu the page editor's bottom navigation shows.
 */
enum class EditSelectedMenuTypes {
    MAIN,
}
