// Stand-in for React Native's bridge (not served for this machine): the calls the module makes.
package com.facebook.react.bridge

/** A module that JavaScript reaches as NativeModules[getName()]. */
interface NativeModule {
    fun getName(): String
}
