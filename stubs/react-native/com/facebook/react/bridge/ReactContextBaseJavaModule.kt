// Stand-in for React Native's bridge (not served for this machine): the calls the module makes.
package com.facebook.react.bridge

import android.app.Activity

/** Base of a native module that keeps the context it was made with. */
abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    val currentActivity: Activity?
        get() = reactApplicationContext.currentActivity
}
