package com.belnolor.comicmaker.models

val BASE_FACTOR_SIZE = 500f // 基准尺寸

// 效果类型常量
const val EFFECT_NONE = 800
/**
 * Each effect code must stay distinct from the others and from EFFECT_NONE.
 */
const val EFFECT_CARTOON = 811          // 动漫效果
const val EFFECT_LINEART = 812         // 线稿效果
const val EFFECT_HALFTONE_DOTS = 813   // 点阵效果
const val EFFECT_OIL_PAINTING = 815     // 油画效果
