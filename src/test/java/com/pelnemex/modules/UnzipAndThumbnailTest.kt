/*
 * Tests the FileManager module's zip extraction and ThumbnailUtil's image files on a Robolectric
 * device with native graphics. Each test works in its own emptied folder under TestDevice.storage.
 * Module calls go through TestDevice.call, which waits for the promise, or through unzipAndOpen
 * run on an IO coroutine while the test turns the main looper itself.
 */
package com.pelnemex.modules

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import com.facebook.react.bridge.ReadableMap
import com.pelnemex.host.FileManagerHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UnzipAndThumbnailTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh module, and
     * TestDevice.module clears FileProvider's cached roots first.
     */
    private val module = TestDevice.module()
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun unzipExtractsOnlyApksAndNothingOutsideItsFolder() {
        val zip = File(TestDevice.folder("unzip-rules"), "mixed.zip")
        // There are three entries: an apk, a non-apk, and one whose name climbs out with "../".
        ZipOutputStream(zip.outputStream()).use { out ->
            listOf("app.apk", "readme.txt", "../escape.apk").forEach { out.putNextEntry(ZipEntry(it)); out.write(it.toByteArray()) }
        }
        val result = (TestDevice.call(module, "unzipAndOpen", zip.path).value as ReadableMap).toHashMap()
        // The expected folder is "zip_" plus the zip's name without its extension: "mixed.zip"
        // gives "zip_mixed".
        val extracted = File(context.cacheDir, "zip_mixed")
        assertEquals(File(extracted, "app.apk").path, result["apkPath"])
        assertEquals(listOf("app.apk"), extracted.list()!!.toList())
        // Resolved against zip_mixed, "../escape.apk" would land in cacheDir itself, so this
        // checks that entry was not written.
        assertFalse(File(context.cacheDir, "escape.apk").exists())
    }

    @Test
    fun unzipIntoItsFolderOpensTheFolderThroughFileProvider() {
        val zip = File(TestDevice.folder("unzip-folder"), "notes.zip")
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("a.txt")); it.write(1) }
        val promise = FileManagerHost.HostPromise()
        // The main looper is idled in a loop until the promise settles, so work posted to the UI
        // thread can run.
        CoroutineScope(Dispatchers.IO).launch { unzipAndOpen(zip.path, module, promise) }
        while (!promise.settled) shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, promise.value)
        val chooser = shadowOf(context).nextStartedActivity
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The chooser wraps a view intent for the folder "notes", named after the zip, beside the
        // zip, under FileProvider's "external" root.
        assertEquals("content://com.pelnemex.fileprovider/external/unzip-folder/notes", view.data.toString())
    }

    private fun png(name: String) = File(TestDevice.folder("thumb-rules"), name).apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun aSecondCallIsServedFromTheCachedFile() {
        val image = png("cached.png")
        val first = ThumbnailUtil.getOrCreateListThumb(context, image.path)!!
        // With the source deleted, an equal answer can only come from the file the first call
        // left.
        image.delete()
        ThumbnailUtil.clearAll()
        assertEquals(first, ThumbnailUtil.getOrCreateListThumb(context, image.path))
    }

    @Test
    fun listThumbAndPreviewAreSeparateFilesOfTheirSizes() {
        val image = png("sizes.png")
        val list = ThumbnailUtil.getOrCreateListThumb(context, image.path)!!
        val preview = ThumbnailUtil.getOrCreatePreview(context, image.path)!!
        // The source is 40 px wide, so the list thumb at 256 and the preview at 1920 are both
        // scaled up to fixed widths.
        assertEquals(256, BitmapFactory.decodeFile(list.path).width)
        assertEquals(1920, BitmapFactory.decodeFile(preview.path).width)
    }

    @Test
    fun aFileThatIsNeitherImageNorVideoGetsNone() {
        val text = File(TestDevice.folder("thumb-none"), "notes.txt").apply { writeText("n") }
        assertNull(ThumbnailUtil.getOrCreateListThumb(context, text.path))
    }
}
