/*
 * Exercises FileDao against a real SQLite database under Robolectric: replacement on a repeated
 * path, paging, counting, GLOB search, the newest time per category, and deletes. Each test uses
 * its own category names, so its queries see only its own rows.
 */
package com.pelnemex.modules

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileDaoTest {
    private val dao = TestDevice.module().fileDao

    /**
     * Builds the path as /dao/category/name, with that folder as parentPath. The extension is the
     * text after the last dot, or empty, and thumbPath keeps its empty default.
     */
    private fun entity(name: String, category: String, time: Long = 1, size: Long = 1) =
        FileEntity("/dao/$category/$name", name, size, time, category, name.substringAfterLast('.', ""), "/dao/$category")

    @Test
    fun insertReplacesTheRowOfItsPath() {
        dao.insertFiles(listOf(entity("same.txt", "dao-replace", size = 1)))
        dao.insertFiles(listOf(entity("same.txt", "dao-replace", size = 9)))
        assertEquals(1, dao.getFileCountByCategory("dao-replace"))
        assertEquals(9L, dao.getFileByPath("/dao/dao-replace/same.txt")!!.size)
    }

    @Test
    fun aPageIsNewestFirstWithinLimitAndOffset() {
        dao.insertFiles(listOf(3L, 1L, 5L, 2L, 4L).map { entity("p$it.txt", "dao-page", time = it) })
        // Times 3,1,5,2,4 sort newest first as 5,4,3,2,1; offset 1 skips p5 and limit 2 takes p4
        // and p3.
        assertEquals(listOf("p4.txt", "p3.txt"), dao.getFilesByCategory("dao-page", 2, 1).map { it.name })
        assertEquals(5, dao.getFileCountByCategory("dao-page"))
        assertEquals(0, dao.getFileCountByCategory("dao-empty"))
    }

    @Test
    fun searchMatchesTheGlobOnTheNameOnly() {
        dao.insertFiles(listOf(
            entity("daoglob-plan.txt", "dao-glob"),
            entity("DAOGLOB-upper.txt", "dao-glob"),
            entity("other.txt", "dao-glob-daoglob")
        ))
        // GLOB is case-sensitive and looks only at name. The upper-case name and the row whose
        // category contains the word both miss, and ? matches exactly one character.
        assertEquals(listOf("daoglob-plan.txt"), dao.searchFiles("*daoglob*").map { it.name })
        assertEquals(listOf("daoglob-plan.txt"), dao.searchFiles("*glob-p?an*").map { it.name })
    }

    @Test
    fun lastScanTimeIsTheNewestOfItsOwnCategory() {
        dao.insertFiles(listOf(entity("a.txt", "dao-time-a", 100), entity("b.txt", "dao-time-a", 300), entity("c.txt", "dao-time-b", 500)))
        assertEquals(300L, dao.getLastScanTime("dao-time-a"))
        assertEquals(500L, dao.getLastScanTime("dao-time-b"))
        // A category with no rows gives null, not 0.
        assertNull(dao.getLastScanTime("dao-time-none"))
    }

    @Test
    fun clearCategoryAndDeletesTouchOnlyTheirRows() {
        dao.insertFiles(listOf(entity("a.txt", "dao-clear-a"), entity("b.txt", "dao-clear-b"), entity("c.txt", "dao-clear-b"), entity("d.txt", "dao-clear-b")))
        dao.clearCategory("dao-clear-a")
        assertEquals(0, dao.getFileCountByCategory("dao-clear-a"))
        dao.deleteByPath("/dao/dao-clear-b/b.txt")
        dao.deleteFiles(listOf("/dao/dao-clear-b/c.txt"))
        assertEquals(listOf("d.txt"), dao.getFilesByCategory("dao-clear-b", 10, 0).map { it.name })
    }
}
