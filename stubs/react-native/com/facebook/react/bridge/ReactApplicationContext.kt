// Stand-in for React Native's bridge (not served for this machine): the calls the module makes.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper

/** The application's context as React Native hands it to modules, with the activity in front. */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    /** Set by the host when an activity comes to the front; null while none is. */
    var currentActivity: Activity? = null

    /** Runs the action on the UI thread: at once when already on it, else posted there. */
    fun runOnUiQueueThread(action: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run()
        else Handler(Looper.getMainLooper()).post(action)
    }
}
