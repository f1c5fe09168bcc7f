/*
 * Gives enum constants a string under which they are stored.
 */
package com.talvanix.common.data.entity

/**
 * An enum whose constants are stored under dbValue (a column name or a stored value).
 */
interface DbEnum {
    val dbValue: String
}
