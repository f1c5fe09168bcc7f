package com.talvanix.common.utils

/** Holds an alphabet together with its separator and guard characters. */
private data class AlphabetAndSeparators(val alphabet: String, val separators: String, val guards: String = "")
