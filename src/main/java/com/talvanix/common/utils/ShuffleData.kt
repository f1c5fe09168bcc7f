package com.talvanix.common.utils

/** Contains the data from applying shuffle to an alphabet. */
@Suppress("MagicNumber")
internal data class ShuffleData(val alphabet: List<Char>, val salt: String, val cumulative: Int, val saltReminder: Int)
