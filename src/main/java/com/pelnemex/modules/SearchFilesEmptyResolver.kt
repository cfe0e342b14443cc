/*
 * Settles the given React Native promise with a fresh, empty array.
 */
package com.pelnemex.modules

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

fun resolveEmptySearch(promise: Promise) {
    promise.resolve(Arguments.createArray())
}
