// Stand-in for React Native's bridge (not served for this machine): the calls the module makes.
package com.facebook.react.bridge

/** An array passed between JavaScript and the module. */
interface ReadableArray {
    fun size(): Int
    fun getString(index: Int): String
    fun toArrayList(): ArrayList<Any?>
}
