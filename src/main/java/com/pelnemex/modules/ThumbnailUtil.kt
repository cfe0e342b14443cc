/*
 * Builds JPEG thumbnails for image, video and PDF files and keeps them under the app cache
 * directory, one subfolder per size class. getOrCreate looks first in an in-memory LRU of File
 * handles, then for a non-empty file on disk, and only then generates one. An in-flight map makes
 * sure one thread generates a given key at a time. Images and videos go through the system
 * thumbnail helpers first and fall back to manual decoding. Every result is center-cropped to a
 * size×size square.
 */
package com.pelnemex.modules

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.os.ParcelFileDescriptor
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * 缩略图工具类：
 * - 列表缩略图：小尺寸、快缓存
 * - 大预览图：大尺寸、高质量
 */
object ThumbnailUtil {
    /**
     * Besides being the list edge length, this is the cutoff in generateImage for trying the
     * system mini thumbnail, and the PDF bitmap width.
     */
    private const val THUMB_SIZE = 256          // 列表缩略图尺寸
    private const val PREVIEW_SIZE = 1920       // 预览大图尺寸
    private const val THUMB_QUALITY = 70
    private const val PREVIEW_QUALITY = 85

    // 缓存命中表，避免同一路径重复生成
    private val memoryCache = LruCache<String, File>(24)
    // 并发保护：同一路径只生成一份
    private val inFlight = ConcurrentHashMap<String, Boolean>()

    /**
     * Compared against the text after the last dot, lowercased, with no dot.
     */
    private val IMG_EXTS = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic")
    private val VIDEO_EXTS = setOf("mp4", "mkv", "mov", "avi", "flv", "3gp", "webm", "ts", "m4v", "wmv")

    /**
     * Files already written in cacheDir are kept, so later calls still find them as disk hits.
     */
    fun clearAll() {
        memoryCache.evictAll()
        inFlight.clear()
    }

    // ---------- 公共 API ----------

    /** 列表缩略图：同步生成，正在生成中或失败时返回 null */
    fun getOrCreateListThumb(context: Context, path: String): File? =
        getOrCreate(context, path, THUMB_SIZE, "thumbs_list", THUMB_QUALITY)

    /** 大预览图：同步生成，缺失时返回 null */
    fun getOrCreatePreview(context: Context, path: String): File? =
        getOrCreate(context, path, PREVIEW_SIZE, "thumbs_preview", PREVIEW_QUALITY)

    // ---------- 内部实现 ----------

    private fun getOrCreate(
        ctx: Context, path: String, size: Int, subDir: String, quality: Int
    ): File? {
        // subDir is part of the key, so the list and preview entries for one path never collide.
        val key = "$subDir:$path"
        // A remembered File is checked again because it may have been deleted or emptied since; a
        // zero-length file counts as missing.
        memoryCache.get(key)?.let { if (it.exists() && it.length() > 0) return it }

        // A disk hit from an earlier run or a cleared cache is put back into memory.
        val dest = cacheFile(ctx, path, subDir)
        if (dest.exists() && dest.length() > 0) {
            memoryCache.put(key, dest); return dest
        }

        // putIfAbsent returns the earlier value, so a second caller for the same key gets null at
        // once instead of waiting, and must ask again later.
        if (inFlight.putIfAbsent(key, true) == true) return null
        return try {
            // The file itself is checked, so a write that left nothing behind still yields null.
            if (generate(path, dest, size, quality) && dest.exists() && dest.length() > 0) {
                memoryCache.put(key, dest); dest
            } else null
        } catch (e: Throwable) { null
        } finally {
            // The marker is removed even when generation throws; otherwise the key would stay
            // blocked until clearAll.
            inFlight.remove(key)
        }
    }

    // ---------- 生成缩略图 ----------

    private fun generate(srcPath: String, dest: File, size: Int, quality: Int): Boolean {
        // A path with no dot matches neither set and generates nothing.
        val ext = srcPath.substringAfterLast(".", "").lowercase()
        return when {
            isImageExt(ext) -> generateImage(srcPath, dest, size, quality)
            isVideoExt(ext) -> generateVideo(srcPath, dest, size, quality)
            else -> false
        }
    }

    private fun generateImage(srcPath: String, dest: File, size: Int, quality: Int): Boolean {
        return try {
            // 优先系统内置. The system's mini thumbnail is small, so only list thumbnails take it and
            // a preview is decoded from the file.
            val sysBmp = if (size <= THUMB_SIZE) ThumbnailUtils.createImageThumbnail(srcPath, android.provider.MediaStore.Images.Thumbnails.MINI_KIND) else null
            if (sysBmp != null) {
                // extractThumbnail center-crops to a size×size square and, with
                // OPTIONS_RECYCLE_INPUT, recycles the source once it has made a new bitmap.
                val scaled = ThumbnailUtils.extractThumbnail(sysBmp, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
                if (scaled != null) {
                    writeJpeg(scaled, dest, quality)
                    if (scaled !== sysBmp) sysBmp.recycle()
                    scaled.recycle()
                    return true
                }
                sysBmp.recycle()
            }
            // Fallback：逐步降采样
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(srcPath, opts)
            // A bounds-only decode reads the dimensions without pixels; an unreadable file leaves
            // them non-positive, which ends here with false.
            var w = opts.outWidth; var h = opts.outHeight; if (w <= 0 || h <= 0) return false
            var sample = 1
            // Halve until both sides fit within twice the target, e.g. 4000×3000 with size 256
            // goes to 2000×1500, 1000×750, then 500×375, giving sample 8.
            while (w > size * 2 || h > size * 2) { w /= 2; h /= 2; sample *= 2 }
            val final = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = BitmapFactory.decodeFile(srcPath, final) ?: return false
            val scaled = ThumbnailUtils.extractThumbnail(bmp, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
            if (scaled == null) { bmp.recycle(); return false }
            writeJpeg(scaled, dest, quality); if (scaled !== bmp) bmp.recycle(); scaled.recycle(); true
        } catch (e: Throwable) { false }
    }

    private fun writeJpeg(bmp: Bitmap, dest: File, quality: Int): Boolean {
        return try {
            dest.parentFile?.mkdirs()
            FileOutputStream(dest).use { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            true
        } catch (e: Throwable) { false }
    }

    private fun generateVideo(srcPath: String, dest: File, size: Int, quality: Int): Boolean {
        return try {
            // 优先用系统内置，失败再取 1 秒处的帧
            val sysFrame = ThumbnailUtils.createVideoThumbnail(srcPath, android.provider.MediaStore.Images.Thumbnails.MINI_KIND)
            // When the system thumbnail is null, a frame from the file is tried; if both fail, the
            // result is false.
            val frame = sysFrame ?: fallbackVideoFrame(srcPath) ?: return false
            val scaled = ThumbnailUtils.extractThumbnail(frame, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
            if (scaled == null) { frame.recycle(); return false }
            writeJpeg(scaled, dest, quality); if (scaled !== frame) frame.recycle(); scaled.recycle(); true
        } catch (e: Throwable) { false }
    }

    private fun fallbackVideoFrame(path: String): Bitmap? {
        var mmr: MediaMetadataRetriever? = null
        return try {
            mmr = MediaMetadataRetriever()
            mmr.setDataSource(path)
            // The time is in microseconds, so this asks for the sync frame nearest to one second
            // in.
            mmr.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (e: Throwable) { null
        } finally { mmr?.release() }
    }

    // ---------- Helpers ----------

    fun isImageExt(ext: String) = ext in IMG_EXTS
    fun isVideoExt(ext: String) = ext in VIDEO_EXTS
    fun isImageOrVideoExt(ext: String) = ext in IMG_EXTS || ext in VIDEO_EXTS

    /**
     * Hashing subDir and path gives a fixed, filesystem-friendly name, so the same file maps to
     * the same cache entry across runs.
     */
    private fun cacheFile(ctx: Context, path: String, subDir: String): File {
        val root = File(ctx.cacheDir, subDir)
        if (!root.exists()) root.mkdirs()
        return File(root, sha1("$subDir|$path") + ".jpg")
    }

    private fun sha1(s: String): String {
        val d = MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
        // The 20 digest bytes become 40 lowercase hex characters.
        return d.joinToString("") { "%02x".format(it) }
    }
    // ============================================================
    // 返回路径字符串的包装 API
    // ============================================================

    /** 返回缩略图绝对路径（简单包装 getOrCreateListThumb，方便旧代码） */
    fun createImageThumb(context: Context, path: String): String? =
        getOrCreateListThumb(context, path)?.absolutePath

    /** 同上，视频 */
    fun createVideoThumb(context: Context, path: String): String? =
        getOrCreateListThumb(context, path)?.absolutePath

    /** PDF：用 PdfRenderer 渲染第一页为 256x332 的缩略图，失败返回 null */
    fun createPdfThumb(context: Context, path: String): String? {
        return try {
            val fd = ParcelFileDescriptor.open(
                File(path), ParcelFileDescriptor.MODE_READ_ONLY)
            // The canvas is 256 wide and 332 high whatever the page size, because render with null
            // clip and transform scales the page to fill the bitmap.
            val bmp = Bitmap.createBitmap(THUMB_SIZE, 332, Bitmap.Config.ARGB_8888)
            // What the page leaves transparent would turn black in the JPEG, so it is drawn on white.
            bmp.eraseColor(Color.WHITE)
            // use closes the page before its renderer, then fd, also when opening or rendering
            // throws. Only one page may be open at a time.
            fd.use { PdfRenderer(it).use { pdfRenderer -> pdfRenderer.openPage(0).use { pg -> pg.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY) } } }
            // It writes to the same file getOrCreateListThumb would use for this path, but it
            // skips both caches and renders again on every call.
            val dest = cacheFile(context, path, "thumbs_list")
            dest.parentFile?.mkdirs()
            FileOutputStream(dest).use { bmp.compress(Bitmap.CompressFormat.JPEG, THUMB_QUALITY, it) }
            bmp.recycle(); dest.absolutePath
        } catch (_: Throwable) { null }
    }

    /** Office 类：按 PDF 方式尝试渲染，其他扩展名返回 null */
    fun createOfficeThumb(context: Context, filePath: String, ext: String): String? {
        val pdfExts = setOf("docx", "doc", "pptx", "ppt", "xlsx", "xls")
        return if (ext.lowercase() in pdfExts) createPdfThumb(context, filePath) else null
    }
}
