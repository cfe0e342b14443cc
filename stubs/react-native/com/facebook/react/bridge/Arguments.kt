// Stand-in for React Native's bridge (not served for this machine): the calls the module makes.
package com.facebook.react.bridge

/** Makes the maps and arrays that the module answers with. */
object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic
    fun createArray(): WritableArray = JavaOnlyArray()

    @JvmStatic
    fun makeNativeArray(objects: List<*>?): WritableArray = JavaOnlyArray(objects ?: emptyList<Any?>())
}
