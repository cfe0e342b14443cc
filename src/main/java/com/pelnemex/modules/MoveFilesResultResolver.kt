package com.pelnemex.modules

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/**
 * Resolves the move-files promise with the result map the caller built.
 */
internal fun resolveMoveFilesResult(promise: Promise, result: WritableMap) {
    promise.resolve(result)
}
