package com.talvanix.common.utils

/** Pairs a hash string with a current value. */
private data class HashData(val hash: String, val current: Long)
