/*
 * Builds a thumbnail for an image, PDF or video path through ThumbnailUtil and resolves the
 * promise with it, or with null for any other type. Thumbnail creation runs on the caller's
 * coroutine dispatcher, and only the resolve call switches to the main dispatcher.
 */
package com.pelnemex.modules

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The module's getReactApplicationContext() is protected, so the caller passes the context in.
internal suspend fun resolveThumbnail(reactApplicationContext: ReactApplicationContext, fileType: String, filePath: String, promise: Promise) {
        try {
            val thumb = when (fileType) {
                "image" -> ThumbnailUtil.createImageThumb(reactApplicationContext, filePath)
                "pdf" -> ThumbnailUtil.createPdfThumb(reactApplicationContext, filePath)
                "video" -> ThumbnailUtil.createVideoThumb(reactApplicationContext, filePath)
                else -> null
            }
            withContext(Dispatchers.Main) { promise.resolve(thumb) }
        } catch (e: Exception) {
            // Any exception resolves null rather than rejecting, so JavaScript receives no
            // thumbnail instead of an error.
            withContext(Dispatchers.Main) { promise.resolve(null) }
        }
    }
