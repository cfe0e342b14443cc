/*
 * Checks the two comparators behind grouping downloads by app. One orders the app groups, and the
 * other orders each group's files by their mtime value.
 */
package com.pelnemex.modules

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Test

class DownloadsByAppComparatorsTest {
    private fun file(mtime: Double): ReadableMap = Arguments.createMap().apply { putDouble("mtime", mtime) }

    @Test
    fun catchAllGroupsLastListedAppsInOrderOthersByCount() {
        val groups = linkedMapOf(
            "其他" to List(9) { file(0.0) },
            "Small" to List(1) { file(0.0) },
            "QQ" to List(1) { file(0.0) },
            "系统下载" to List(5) { file(0.0) },
            "Big" to List(3) { file(0.0) },
            "钉钉" to emptyList()
        )
        // Expected order: listed names first in list order, even with no files, then the other
        // groups by file count (3 before 1), and "其他" then "系统下载" last, though they hold 9 and 5.
        val sorted = groups.entries.sortedWith(Comparator(DownloadsByAppSortedAppsComparator(listOf("钉钉", "QQ")))).map { it.key }
        assertEquals(listOf("钉钉", "QQ", "Big", "Small", "其他", "系统下载"), sorted)
    }

    @Test
    fun filesAreNewestFirst() {
        val sorted = listOf(file(1.0), file(3.0), file(2.0)).sortedWith(DownloadsByAppMtimeComparator())
        assertEquals(listOf(3.0, 2.0, 1.0), sorted.map { it.getDouble("mtime") })
    }
}
