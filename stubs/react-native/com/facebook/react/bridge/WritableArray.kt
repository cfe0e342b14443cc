// Stand-in for React Native's bridge (not served for this machine): the calls the module makes.
package com.facebook.react.bridge

/** An array that the module fills to answer JavaScript. */
interface WritableArray : ReadableArray {
    fun pushString(value: String?)
    fun pushMap(map: ReadableMap?)
}
