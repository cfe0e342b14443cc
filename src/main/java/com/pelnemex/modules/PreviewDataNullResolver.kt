package com.pelnemex.modules

import com.facebook.react.bridge.Promise

/**
 * Resolves the preview-data promise with null instead of a thumbnail string.
 */
internal fun resolveNullPreviewData(promise: Promise) {
    promise.resolve(null)
}
