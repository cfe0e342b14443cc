/*
 * Checks the module's name, and that getStorageInfo reports space for the data directory computed
 * from the same StatFs block counts.
 */
package com.pelnemex.modules

import android.os.Environment
import android.os.StatFs
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileManagerPackageTest {

    @Test
    fun packageGivesTheModuleAndItsStorageInfo() {
        val module = TestDevice.module()
        assertEquals("FileManager", module.getName())

        val info = TestDevice.call(module, "getStorageInfo").value as ReadableMap
        val stat = StatFs(Environment.getDataDirectory().path)
        // A non-zero block count keeps the equalities below from passing as zero against zero.
        assertTrue(stat.blockCountLong > 0)
        assertEquals((stat.blockCountLong * stat.blockSizeLong).toDouble(), info.getDouble("totalSpace"), 0.0)
        assertEquals((stat.availableBlocksLong * stat.blockSizeLong).toDouble(), info.getDouble("freeSpace"), 0.0)
        // Used space is total minus free, exact with a zero tolerance.
        assertEquals(info.getDouble("totalSpace") - info.getDouble("freeSpace"), info.getDouble("usedSpace"), 0.0)
    }
}
