package com.talvanix.common.utils.extensions

/** String utility function to normalize empty strings into null. */
fun String.notEmptyElseNull(): String? = if (this.isNotEmpty()) this else null
