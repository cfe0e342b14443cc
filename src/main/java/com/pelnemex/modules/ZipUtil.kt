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
            // The trailing separator stops a sibling such as "out2" from passing the prefix check
            // for "out". Canonical paths resolve ".." segments.
            val outRoot = outDir.canonicalPath + File.separator

            val zis = ZipInputStream(FileInputStream(zipFile))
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
                    val fos = FileOutputStream(outFile)
                    var len: Int
                    // -1 marks the end of the current entry, not of the whole archive.
                    while (zis.read(buffer).also { len = it } != -1) {
                        fos.write(buffer, 0, len)
                    }
                    fos.close()
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
            zis.close()
            true
        } catch (e: Exception) {
            // Any failure returns false. Entries already extracted stay on disk.
            e.printStackTrace()
            false
        }
    }
}
