package com.galdalio.clash.util

import java.io.File

object DataUtils {

    // Paths of the plain files directly inside dir (no sub folders), sorted by name.
    fun getAllFilePath(dir: String): List<String> {
        val files = File(dir).listFiles() ?: return emptyList()
        return files.filter { it.isFile }.map { it.absolutePath }.sorted()
    }
}
