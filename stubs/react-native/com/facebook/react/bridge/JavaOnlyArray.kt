// Stand-in for React Native's bridge (not served for this machine): the array behind Arguments.
package com.facebook.react.bridge

/** A WritableArray held in a plain ArrayList. */
class JavaOnlyArray(items: List<Any?> = emptyList()) : WritableArray {
    private val values = ArrayList<Any?>(items)

    override fun size(): Int = values.size
    override fun getString(index: Int): String = values[index] as String
    override fun toArrayList(): ArrayList<Any?> = ArrayList(values)

    override fun pushString(value: String?) { values.add(value) }
    override fun pushMap(map: ReadableMap?) { values.add(map) }

    override fun toString(): String = values.toString()
}
