/*
 * Checks how the index follows file jobs. It covers how rows follow copies, moves, renames and
 * deletes, how failed paths are reported in input order, and what getCategoryFiles answers without
 * all-files access. Each test works in its own folder and asserts on the resolved map, the files
 * on disk and the rows FileDao holds.
 */
package com.pelnemex.modules

import android.app.AppOpsManager
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileTasksTest {
    private val module = TestDevice.module()
    private val dao = module.fileDao

    /**
     * Every job here resolves a map, even on partial failure, so the value is read as a map.
     */
    private fun answer(method: String, vararg args: Any?) =
        (TestDevice.call(module, method, *args).value as ReadableMap).toHashMap()

    /**
     * Seeds a row with size and time 1 under the given category, so tests can see that category
     * carried over to the new path.
     */
    private fun row(path: String, category: String) =
        dao.insertFiles(listOf(FileEntity(path, File(path).name, 1, 1, category, File(path).extension, File(path).parent!!)))

    @Test
    fun getCategoryFilesWithoutAllFilesAccessAnswersNoStoragePermission() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
        // With the storage op errored, the job still resolves, carrying code NO_STORAGE_PERMISSION
        // beside an empty page.
        val result = answer("getCategoryFiles", "images")
        assertEquals("NO_STORAGE_PERMISSION", result["code"])
        assertEquals(0, (result["files"] as ReadableArray).size())
        assertEquals(0, result["totalCount"])
    }

    @Test
    fun copyReportsMissingPathsAndDirectoriesAndCategorisesByExtension() {
        val dir = TestDevice.folder("tasks-copy")
        val clip = File(dir, "clip.MP4").apply { writeText("v") }
        val data = File(dir, "data.xyz").apply { writeText("x") }
        val folder = File(dir, "folder").apply { mkdirs() }
        // Two files copy, while the folder and the missing path fail, listed in input order.
        // Categories come from the extension, ignoring case: MP4 gives video, and the unknown xyz
        // falls to documents.
        val result = answer("copyFiles", listOf(clip.path, data.path, folder.path, "${dir.path}/gone.txt"), "${dir.path}/to")
        assertEquals(2, result["successCount"])
        assertEquals(listOf(folder.path, "${dir.path}/gone.txt"), (result["failedPaths"] as ReadableArray).toArrayList())
        assertEquals("video", dao.getFileByPath("${dir.path}/to/clip.MP4")!!.category)
        assertEquals("documents", dao.getFileByPath("${dir.path}/to/data.xyz")!!.category)
    }

    @Test
    fun moveTakesTheRowToTheNewPathWithItsCategory() {
        val dir = TestDevice.folder("tasks-move")
        val song = File(dir, "song.mp3").apply { writeText("s") }
        row(song.path, "audio")
        val result = answer("moveFiles", listOf(song.path, "${dir.path}/gone.mp3"), "${dir.path}/to")
        assertEquals(1, result["successCount"])
        assertEquals(listOf("${dir.path}/gone.mp3"), (result["failedPaths"] as ReadableArray).toArrayList())
        // The row leaves the old path and reappears at the new one, with the audio category from
        // the seeded row.
        assertNull(dao.getFileByPath(song.path))
        assertEquals("audio", dao.getFileByPath("${dir.path}/to/song.mp3")!!.category)
    }

    @Test
    fun renameKeepsTheRowAndMakesSlashesOneName() {
        val dir = TestDevice.folder("tasks-rename")
        val tune = File(dir, "tune.mp3").apply { writeText("t") }
        row(tune.path, "audio")
        val result = answer("renameFile", tune.path, "live/set.mp3")
        // A slash in the new name becomes an underscore, so the file stays in its folder:
        // live/set.mp3 turns into live_set.mp3. The row's name and parentPath follow.
        assertEquals(mapOf("success" to true, "newPath" to "${dir.path}/live_set.mp3"), result)
        assertNull(dao.getFileByPath(tune.path))
        val moved = dao.getFileByPath("${dir.path}/live_set.mp3")!!
        assertEquals("audio", moved.category)
        assertEquals("live_set.mp3", moved.name)
        assertEquals(dir.path, moved.parentPath)
    }

    @Test
    fun renameOntoAnExistingNameFailsAndKeepsBothFiles() {
        val dir = TestDevice.folder("tasks-rename-onto")
        val a = File(dir, "a.txt").apply { writeText("A") }
        val b = File(dir, "b.txt").apply { writeText("B") }
        val result = answer("renameFile", a.path, "b.txt")
        assertEquals(false, result["success"])
        // The failed rename resolves success false with no newPath rather than rejecting, and
        // neither file is overwritten.
        assertNull(result["newPath"])
        assertEquals("A", a.readText())
        assertEquals("B", b.readText())
    }

    @Test
    fun aPathThatCouldNotBeDeletedKeepsItsRow() {
        val dir = TestDevice.folder("tasks-delete")
        val full = File(dir, "full").apply { mkdirs(); File(this, "inside.txt").writeText("i") }
        val gone = File(dir, "gone.txt").apply { writeText("g") }
        row(full.path, "documents")
        row(gone.path, "documents")
        // The non-empty folder is not deleted, so only one of the two paths counts and its row
        // stays. The deleted file's row is dropped.
        assertEquals(mapOf("deletedCount" to 1, "totalCount" to 2), answer("deleteFiles", listOf(full.path, gone.path)))
        assertNotNull(dao.getFileByPath(full.path))
        assertNull(dao.getFileByPath(gone.path))

        val other = File(dir, "other.txt").apply { writeText("o") }
        row(other.path, "documents")
        val result = answer("batchDelete", listOf(full.path, other.path))
        assertEquals(1, result["successCount"])
        // batchDelete treats the same folder the same way: it lists it under failPaths and keeps
        // its row.
        assertEquals(listOf(full.path), (result["failPaths"] as ReadableArray).toArrayList())
        assertNotNull(dao.getFileByPath(full.path))
        assertNull(dao.getFileByPath(other.path))
    }
}
