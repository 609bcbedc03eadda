/*
 * Top-level manifest shape that Gson fills: a version number plus model entries.
 */
package com.belnolor.comicmaker.models

data class ModelsManifest(val version: Int, val models: List<ModelInfo>)
