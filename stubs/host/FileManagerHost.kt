// Stand-in for the React Native app that hosts the module: under Robolectric it plays the device
// and does React Native's part (register the package, call @ReactMethods, wait for the promise).
// Run: mvn -q test -Dtest=FileManagerHost -Dstorage=DIR -Dcalls='[["getCategoryFiles","images"]]'
package com.pelnemex.host

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.pelnemex.modules.FileManagerPackage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FileManagerHost {

    @Test
    fun run() {
        val storage = File(System.getProperty("storage") ?: error("-Dstorage=DIR names the device's shared storage"))
        val module = startModule(setUpDevice(storage))
        val calls = JSONArray(System.getProperty("calls") ?: "[]")
        val pause = (System.getProperty("pause") ?: "1000").toLong()
        for (i in 0 until calls.length()) {
            val call = calls.getJSONArray(i)
            val method = call.getString(0)
            val answer = call(module, method, (1 until call.length()).map { call.get(it) }, pause)
            println(
                if (answer.resolved) "$method resolve ${toJson(answer.value)}"
                else "$method reject ${answer.code} ${answer.message}"
            )
            answer.started.forEach { println("$method started ${describe(it)}") }
        }
    }

    /** What a call answered, and the activities it started. */
    class Answer(
        val resolved: Boolean,
        val value: Any?,
        val code: String?,
        val message: String?,
        val started: List<Intent>
    )

    /** The promise handed to a call: what it settled with, once. */
    class HostPromise : Promise {
        @Volatile var settled = false
        @Volatile var resolved = false
        @Volatile var value: Any? = null
        @Volatile var code: String? = null
        @Volatile var message: String? = null

        override fun resolve(value: Any?) = settle(true, value, null, null)
        override fun reject(code: String, message: String?) = settle(false, null, code, message)
        override fun reject(code: String, message: String?, throwable: Throwable?) = settle(false, null, code, message)
        override fun reject(throwable: Throwable) = settle(false, null, "EUNSPECIFIED", throwable.message)

        private fun settle(ok: Boolean, v: Any?, c: String?, m: String?) {
            if (settled) return
            resolved = ok; value = v; code = c; message = m
            settled = true
        }
    }

    companion object {
        /**
         * Makes the Robolectric device: [storage] is its shared storage, all-files access and
         * READ_EXTERNAL_STORAGE are granted, StatFs of the data dir reports the disk of [storage],
         * and one started activity is the current one.
         */
        fun setUpDevice(storage: File): ReactApplicationContext {
            storage.mkdirs()
            val app = RuntimeEnvironment.getApplication()
            ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
            ShadowEnvironment.addExternalDir(storage.absolutePath)
            ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath())
            shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            val block = ShadowStatFs.BLOCK_SIZE
            ShadowStatFs.registerStats(
                Environment.getDataDirectory(),
                (storage.totalSpace / block).toInt(),
                (storage.freeSpace / block).toInt(),
                (storage.usableSpace / block).toInt()
            )
            val context = ReactApplicationContext(app)
            context.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
            return context
        }

        /** What React Native does with a registered package: its module named FileManager. */
        fun startModule(context: ReactApplicationContext): NativeModule =
            FileManagerPackage().createNativeModules(context).first { it.getName() == "FileManager" }

        /**
         * Calls the @ReactMethod [method] with [args] (strings as String, lists and JSON arrays as
         * ReadableArray) and a promise, runs the main looper until the promise settles (30 s at
         * most), then for [pauseMs] more.
         */
        fun call(module: NativeModule, method: String, args: List<Any?>, pauseMs: Long = 0): Answer {
            val target = module.javaClass.methods.first { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
            val promise = HostPromise()
            val app = RuntimeEnvironment.getApplication()
            while (shadowOf(app).nextStartedActivity != null) Unit
            target.invoke(module, *args.map(::toBridge).toTypedArray(), promise)
            val deadline = System.currentTimeMillis() + 30_000
            while (!promise.settled && System.currentTimeMillis() < deadline) idle()
            val pauseEnd = System.currentTimeMillis() + pauseMs
            do idle() while (System.currentTimeMillis() < pauseEnd)
            val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
            if (!promise.settled) return Answer(false, null, "TIMEOUT", "no answer in 30 s", started)
            return Answer(promise.resolved, promise.value, promise.code, promise.message, started)
        }

        private fun idle() {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }

        private fun toBridge(arg: Any?): Any? = when (arg) {
            is JSONArray -> JavaOnlyArray((0 until arg.length()).map { arg.get(it) })
            is List<*> -> JavaOnlyArray(arg)
            else -> arg
        }

        /** The JSON that JavaScript would receive for a resolved value. */
        fun toJson(value: Any?): String = when (value) {
            null -> "null"
            is ReadableMap, is ReadableArray -> jsonValue(value).toString()
            else -> JSONArray().put(jsonValue(value)).toString().removeSurrounding("[", "]")
        }.replace("\\/", "/")

        private fun jsonValue(value: Any?): Any? = when (value) {
            is ReadableMap -> JSONObject().also { o -> value.toHashMap().forEach { (k, v) -> o.put(k, jsonValue(v) ?: JSONObject.NULL) } }
            is ReadableArray -> JSONArray().also { a -> value.toArrayList().forEach { a.put(jsonValue(it) ?: JSONObject.NULL) } }
            else -> value
        }

        /** An intent's action, data, type, package or component and stream; a chooser's wrapped one too. */
        fun describe(intent: Intent): String {
            @Suppress("DEPRECATION")
            val parts = listOfNotNull(
                intent.action,
                intent.data?.let { "data=$it" },
                intent.type?.let { "type=$it" },
                intent.`package`?.let { "package=$it" },
                intent.component?.let { "component=${it.flattenToShortString()}" },
                intent.extras?.get(Intent.EXTRA_STREAM)?.let { "stream=$it" }
            )
            @Suppress("DEPRECATION")
            val wrapped = if (intent.action == Intent.ACTION_CHOOSER) intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) else null
            return parts.joinToString(" ") + (wrapped?.let { " wraps [${describe(it)}]" } ?: "")
        }
    }
}
