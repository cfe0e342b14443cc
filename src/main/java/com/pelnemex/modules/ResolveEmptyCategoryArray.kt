/*
 * Resolves the promise with a new, empty bridge array.
 */
package com.pelnemex.modules

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

internal suspend fun resolveEmptyCategoryArray(promise: Promise) {
    promise.resolve(Arguments.createArray())
}
