// Stand-in for React Native's bridge (not served for this machine): the calls the module makes.
package com.facebook.react.bridge

/** How a @ReactMethod answers JavaScript: once, with a value or with an error code. */
interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, message: String?, throwable: Throwable?)
    fun reject(throwable: Throwable)
}
