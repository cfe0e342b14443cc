/*
 * Hands the search results array to the JavaScript caller unchanged.
 */
package com.pelnemex.modules

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableArray

internal fun FileManagerModule.resolveSearchFiles(promise: Promise, arr: WritableArray) {
    promise.resolve(arr)
}
