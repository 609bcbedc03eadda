/*
 * Names two transition choices: none and fade.
 */
package com.belnolor.comicmaker.helper

enum class TransitionEffect {
    NONE,
    FADE
}
