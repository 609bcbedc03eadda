/*
 * Integer constants identifying each art effect, with EFFECT_NONE meaning none.
 */
package com.belnolor.comicmaker.domain.model.effects

const val EFFECT_NONE = 800
const val EFFECT_CARTOON = 811
const val EFFECT_LINEART = 812
const val EFFECT_HALFTONE_DOTS = 813
const val EFFECT_OIL_PAINTING = 815
