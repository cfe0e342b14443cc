// Stand-in for React Native's bridge (not served for this machine): the type a package names.
package com.facebook.react.uimanager

/** A maker of native views; this module has none. */
abstract class ViewManager<T, C>
