/*
 * Ranks app groups: apps in the known-priority list come first in list order, then other apps,
 * then the two catch-all keys.
 */
package com.pelnemex.modules

import com.facebook.react.bridge.ReadableMap

class DownloadsByAppSortedAppsComparator(
    private val knownPriority: List<String>
) : (Map.Entry<String, List<ReadableMap>>, Map.Entry<String, List<ReadableMap>>) -> Int {
    override fun invoke(
        entryA: Map.Entry<String, List<ReadableMap>>,
        entryB: Map.Entry<String, List<ReadableMap>>
    ): Int {
        val isAOther = entryA.key == "其他" || entryA.key == "系统下载"
        val isBOther = entryB.key == "其他" || entryB.key == "系统下载"
        // A catch-all key sorts after any key that is not catch-all; two catch-all keys fall
        // through to the priority rules.
        if (isAOther && !isBOther) return 1
        if (!isAOther && isBOther) return -1
        val ia = knownPriority.indexOf(entryA.key)
        val ib = knownPriority.indexOf(entryB.key)
        return when {
            ia >= 0 && ib >= 0 -> ia - ib
            // Two apps missing from the priority list are ordered by group size, larger first, so
            // a group of 5 files precedes a group of 2.
            ia < 0 && ib < 0 -> entryB.value.size - entryA.value.size
            ia < 0 -> 1
            else -> -1
        }
    }
}
