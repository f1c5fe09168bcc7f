/*
 * Lets a wrapper type expose the raw value stored for it.
 */
package com.talvanix.common.data.dao

/**
 * A value type stored in the database as its value.
 */
interface DbValue<T> {
    val value: T
}
