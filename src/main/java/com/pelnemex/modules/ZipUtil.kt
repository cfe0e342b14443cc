/*
 * Extracts every entry of a ZIP archive into a target directory, streaming each file through one
 * shared buffer. Each entry's resolved path is checked against the canonical target root, and
 * entries that would land outside it are skipped. The method returns false on any exception, and
 * files written before the failure are left in place.
 */
package com.pelnemex.modules

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

/**
 * 简单的 ZIP 解压工具
 */
object ZipUtil {

    /**
     * 将 zip 文件解压到指定目录
     * @return true = 成功, false = 失败
     */
    fun unzip(zipPath: String, outDirPath: String): Boolean {
        return try {
            val zipFile = File(zipPath)
            val outDir = File(outDirPath)
            if (!outDir.exists()) outDir.mkdirs()
            // The trailing separator keeps a sibling such as "out2" from passing the prefix test
            // meant for "out".
            val outRoot = outDir.canonicalPath + File.separator

            // use closes the archive and each output file also when reading or writing throws.
            ZipInputStream(FileInputStream(zipFile)).use { zis ->
                var entry = zis.nextEntry
                val buffer = ByteArray(8192)

                while (entry != null) {
                    val outFile = File(outDir, entry.name)
                    // 跳过解压后会落到目标目录之外的条目
                    if (!outFile.canonicalPath.startsWith(outRoot)) {
                        zis.closeEntry()
                        entry = zis.nextEntry
                        continue
                    }
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        outFile.parentFile?.mkdirs()
                        FileOutputStream(outFile).use { fos ->
                            var len: Int
                            // read returns bytes of the current entry only and -1 at its end, so
                            // each output file gets just that entry's data.
                            while (zis.read(buffer).also { len = it } != -1) {
                                fos.write(buffer, 0, len)
                            }
                        }
                    }
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
