package com.pelnemex.modules

import com.facebook.react.bridge.Promise

/**
 * Resolves the inline-thumbnail promise with the given thumbnail string unchanged.
 */
internal fun resolveInlineThumb(promise: Promise, thumb: String) {
    promise.resolve(thumb)
}
