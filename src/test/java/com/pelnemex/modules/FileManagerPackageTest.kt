package com.pelnemex.modules

import android.os.Environment
import android.os.StatFs
import com.facebook.react.bridge.ReadableMap
import com.pelnemex.host.FileManagerHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileManagerPackageTest {

    @Test
    fun packageGivesTheModuleAndItsStorageInfo() {
        val module = FileManagerHost.startModule(FileManagerHost.setUpDevice(File("target/device")))
        assertEquals("FileManager", module.getName())

        val info = FileManagerHost.call(module, "getStorageInfo", emptyList()).value as ReadableMap
        val stat = StatFs(Environment.getDataDirectory().path)
        assertEquals((stat.blockCountLong * stat.blockSizeLong).toDouble(), info.getDouble("totalSpace"), 0.0)
        assertEquals((stat.availableBlocksLong * stat.blockSizeLong).toDouble(), info.getDouble("freeSpace"), 0.0)
        assertEquals(info.getDouble("totalSpace") - info.getDouble("freeSpace"), info.getDouble("usedSpace"), 0.0)
        assert(info.getDouble("totalSpace") > 0)
    }
}
