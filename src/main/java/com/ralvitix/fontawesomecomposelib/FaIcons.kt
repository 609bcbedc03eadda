/*
 * Holds the app's icons as values, each wrapping one drawable of this library's R in the
 * FaIconType variant for its style. FaIcon reads the drawable back through the icon property.
 * There are fourteen solid icons, one regular icon and four brand icons, all built together when
 * the object is first used.
 */
package com.ralvitix.fontawesomecomposelib

/**
 * The icons the app draws; a name ending in Regular is a regular icon, brands are brand icons, the
 * rest are solid.
 */
object FaIcons {
    val home = FaIconType.SolidIcon(R.drawable.fa_home)
    val book = FaIconType.SolidIcon(R.drawable.fa_book)
    val columns = FaIconType.SolidIcon(R.drawable.fa_columns)
    val cogs = FaIconType.SolidIcon(R.drawable.fa_cogs)
    val video = FaIconType.SolidIcon(R.drawable.fa_video)
    val bars = FaIconType.SolidIcon(R.drawable.fa_bars)
    val alignLeft = FaIconType.SolidIcon(R.drawable.fa_align_left)
    val alignCenter = FaIconType.SolidIcon(R.drawable.fa_align_center)
    val alignRight = FaIconType.SolidIcon(R.drawable.fa_align_right)
    val exclamationTriangle = FaIconType.SolidIcon(R.drawable.fa_exclamation_triangle)
    val images = FaIconType.SolidIcon(R.drawable.fa_images)
    val arrowRight = FaIconType.SolidIcon(R.drawable.fa_arrow_right)
    val Star = FaIconType.SolidIcon(R.drawable.fa_star)
    val Trash = FaIconType.SolidIcon(R.drawable.fa_trash)
    /**
     * This is the only RegularIcon entry.
     */
    val checkSquareRegular = FaIconType.RegularIcon(R.drawable.fa_check_square_regular)
    /**
     * From here to the end, every entry is a BrandIcon.
     */
    val youtube = FaIconType.BrandIcon(R.drawable.fa_youtube)
    val facebook = FaIconType.BrandIcon(R.drawable.fa_facebook)
    val instagram = FaIconType.BrandIcon(R.drawable.fa_instagram)
    val tiktok = FaIconType.BrandIcon(R.drawable.fa_tiktok)
}
