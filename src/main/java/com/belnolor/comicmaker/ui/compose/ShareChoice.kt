package com.belnolor.comicmaker.ui.compose

/**
 * Where a finished page or reel goes: the gallery or one of the social apps.
 */
enum class ShareChoice {
    GALLERY, FACEBOOK, INSTAGRAM, TIKTOK, YOUTUBE
}
