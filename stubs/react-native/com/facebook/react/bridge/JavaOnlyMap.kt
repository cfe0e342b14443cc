// Stand-in for React Native's bridge (not served for this machine): the map behind Arguments.
package com.facebook.react.bridge

/** A WritableMap held in a plain LinkedHashMap, keys in the order they were put. */
class JavaOnlyMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun getString(name: String): String? = values[name] as String?
    override fun getDouble(name: String): Double = (values[name] as Number).toDouble()
    override fun toHashMap(): HashMap<String, Any?> = LinkedHashMap(values)

    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putInt(key: String, value: Int) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun putArray(key: String, value: ReadableArray?) { values[key] = value }

    override fun toString(): String = values.toString()
}
