/*
 * Resolves the promise with the given map without switching to the main dispatcher.
 */
package com.pelnemex.modules

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

internal suspend fun resolveCategoryResult(promise: Promise, result: WritableMap) {
    promise.resolve(result)
}
