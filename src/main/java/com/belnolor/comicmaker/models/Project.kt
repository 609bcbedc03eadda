/*
 * Requires each implementer to supply a text description and a Long value.
 */
package com.belnolor.comicmaker.models

interface Project {
    fun desc(): String
    fun comparator(): Long
}
