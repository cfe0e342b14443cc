package com.pelnemex.modules

import androidx.core.content.FileProvider
import com.pelnemex.host.FileManagerHost
import java.io.File

/** The device that the tests share: one storage folder, and in it a folder a test. */
object TestDevice {
    val storage: File = File("target/device").absoluteFile

    fun module(): FileManagerModule {
        // FileProvider keeps the roots it first found, but each test's app has a cache dir of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        return FileManagerHost.startModule(FileManagerHost.setUpDevice(storage)) as FileManagerModule
    }

    /** An empty folder of the test's own under the storage root. */
    fun folder(name: String): File = File(storage, name).apply { deleteRecursively(); mkdirs() }

    fun call(module: FileManagerModule, method: String, vararg args: Any?): FileManagerHost.Answer =
        FileManagerHost.call(module, method, args.toList())
}
