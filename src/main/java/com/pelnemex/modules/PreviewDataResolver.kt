package com.pelnemex.modules

import com.facebook.react.bridge.Promise

/**
 * Resolves the preview-data promise with the given thumbnail string unchanged.
 */
internal fun resolvePreviewData(promise: Promise, thumb: String) {
    promise.resolve(thumb)
}
