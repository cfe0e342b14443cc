package com.pelnemex.modules

import com.facebook.react.bridge.Promise

/**
 * Rejects with code ERROR and the exception message, which may be null.
 */
internal fun rejectMoveFiles(promise: Promise, e: Exception) {
    promise.reject("ERROR", e.message)
}
