package com.pelnemex.modules

/**
 * One indexed file: a row of the files table, keyed by its absolute path.
 */
data class FileEntity(
    val path: String,
    val name: String,
    val size: Long,
    val lastModified: Long,
    val category: String,
    val extension: String,
    val parentPath: String,
    val thumbPath: String = ""
)
