/*
 * Orders bridge maps newest first by their mtime value.
 */
package com.pelnemex.modules

import com.facebook.react.bridge.ReadableMap

import java.util.Comparator

import kotlin.comparisons.compareValues

class DownloadsByAppMtimeComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val mapB = b as? ReadableMap
        val mapA = a as? ReadableMap
        // The arguments are swapped, so mtime 9 sorts before 5; elements that are not maps count
        // as 0.0.
        return compareValues(
            mapB?.getDouble("mtime") ?: 0.0,
            mapA?.getDouble("mtime") ?: 0.0
        )
    }
}
