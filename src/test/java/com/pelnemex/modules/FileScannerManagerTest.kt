/*
 * Runs the scanner's suspend scans directly and reads the results back through FileDao. It checks
 * which category an extension falls in, how deep folders are walked, which folder names are
 * skipped, and how an incremental scan differs from a full one. Categories are cleared first so
 * that only the scan under test fills them.
 */
package com.pelnemex.modules

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileScannerManagerTest {
    private val module = TestDevice.module()
    private val dao = module.fileDao
    private val scanner = module.fileScanner

    private fun file(dir: File, path: String, time: Long? = null) = File(dir, path).apply {
        parentFile!!.mkdirs(); writeText(path); time?.let { setLastModified(it) }
    }

    private fun scan(category: String) = runBlocking { scanner.performIncrementalScan(category) }

    @Test
    fun aCategoryTakesOnlyItsExtensionsAndAFileWithoutOneIsInNone() {
        val dir = TestDevice.folder("scan-ext")
        val song = file(dir, "scanext-song.MP3")
        val text = file(dir, "scanext-text.txt")
        val bare = file(dir, "SCANEXT")
        // Each category is cleared and scanned in turn. The upper-case MP3 lands in audio with its
        // extension lower-cased, and a name with no dot is in no category.
        scanner.categoryExtensions.keys.forEach { dao.clearCategory(it); scan(it) }
        assertEquals("audio", dao.getFileByPath(song.path)!!.category)
        assertEquals("mp3", dao.getFileByPath(song.path)!!.extension)
        assertEquals("documents", dao.getFileByPath(text.path)!!.category)
        assertNull(dao.getFileByPath(bare.path))
    }

    @Test
    fun filesDeeperThanTheLimitAreLeft() {
        val dir = TestDevice.folder("scan-depth")
        val deep = file(dir, "l2/deep.txt")
        // One folder below the test folder is still walked; two folders below is past the limit.
        val deeper = file(dir, "l2/l3/deeper.txt")
        dao.clearCategory("documents")
        scan("documents")
        assertNotNull(dao.getFileByPath(deep.path))
        assertNull(dao.getFileByPath(deeper.path))
    }

    @Test
    fun blacklistedFoldersAreSkippedAsWholeSegmentsOnly() {
        val dir = TestDevice.folder("scan-black")
        // A folder is skipped only when its whole name matches, so cachefiles and system-notes are
        // still walked.
        val skipped = listOf(file(dir, "cache/a.txt"), file(dir, "sys/b.txt"))
        val scanned = listOf(file(dir, "cachefiles/c.txt"), file(dir, "system-notes/d.txt"), file(dir, "devices/e.txt"))
        dao.clearCategory("documents")
        scan("documents")
        skipped.forEach { assertNull(it.path, dao.getFileByPath(it.path)) }
        scanned.forEach { assertNotNull(it.path, dao.getFileByPath(it.path)) }
    }

    @Test
    fun anIncrementalScanAddsOnlyNewerFilesAndAFullScanBringsBackAll() {
        val dir = TestDevice.folder("scan-incremental")
        // Ahead of the clock, so that no other video on the device is newer.
        val later = System.currentTimeMillis() + 3_600_000
        dao.clearCategory("video")
        val base = file(dir, "base.mp4", later)
        scan("video")
        val older = file(dir, "older.mp4", later - 60_000)
        val newer = file(dir, "newer.mp4", later + 60_000)
        // base fixes the newest stored time. The second, incremental scan adds only the file newer
        // than it, and the older one stays out until the full scan.
        scan("video")
        assertNotNull(dao.getFileByPath(newer.path))
        assertNull(dao.getFileByPath(older.path))
        runBlocking { scanner.performFullScan("video") }
        listOf(base, older, newer).forEach { assertNotNull(dao.getFileByPath(it.path)) }
    }
}
