/*
 * Serves snapshot files by resolving each requested path against root on disk.
 */
package com.dranevex.paroletta.services

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream

/** Reads files from a directory on disk. */
class DirectorySnapshotSource(private val root: File) : SnapshotSource {
    @Throws(FileNotFoundException::class)
    override fun open(path: String): InputStream? {
        val file = File(root, path)
        // Missing paths and directories both yield null rather than an exception.
        return if (file.isFile) {
            FileInputStream(file)
        } else {
            null
        }
    }
}
