package com.pelnemex.modules

import com.facebook.react.bridge.Promise

/**
 * Resolves the inline-thumbnail promise with null instead of a thumbnail.
 */
internal fun resolveNullInlineThumb(promise: Promise) {
    promise.resolve(null)
}
