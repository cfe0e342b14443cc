// Stand-in for React Native's bridge (not served for this machine): the calls the module makes.
package com.facebook.react.bridge

/** A map passed between JavaScript and the module. */
interface ReadableMap {
    fun getString(name: String): String?
    fun getDouble(name: String): Double
    fun toHashMap(): HashMap<String, Any?>
}
