/*
 * One manifest entry: model id, file name, download URL and MD5 checksum.
 */
package com.belnolor.comicmaker.models

data class ModelInfo(
    val id: String,
    val file: String,
    val url: String,
    val md5: String
)
