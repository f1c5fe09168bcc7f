package com.talvanix.common.utils.extensions

/**
 * If there is no value for the key, puts the key value pair in the map and, just like [put], returns the previous
 * value. Otherwise returns the existing value unchanged.
 */
fun <K, V> MutableMap<K, V>.putIfAbsent(key: K, value: V): V? {
    val firstTimeValue = this[key]
    // A key mapped to null counts as absent, so its null value gets replaced.
    if (firstTimeValue == null) {
        return put(key, value)
    } else {
        return firstTimeValue
    }
}
