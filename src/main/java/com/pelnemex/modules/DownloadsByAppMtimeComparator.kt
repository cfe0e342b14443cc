package com.pelnemex.modules

import com.facebook.react.bridge.ReadableMap

import java.util.Comparator

import kotlin.comparisons.compareValues

class DownloadsByAppMtimeComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val ma = b as? ReadableMap
        val mb = a as? ReadableMap
        // a and b are swapped, so larger mtime sorts first; non-map items count as 0.0 and sort
        // last.
        return compareValues(
            (ma as? ReadableMap)?.getDouble("mtime") ?: 0.0,
            (mb as? ReadableMap)?.getDouble("mtime") ?: 0.0
        )
    }
}
