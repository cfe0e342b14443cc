/*
 * Resolves the category-files promise with a new empty array.
 */
package com.pelnemex.modules

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

internal fun resolveEmptyCategoryFiles(promise: Promise) {
    promise.resolve(Arguments.createArray())
}
