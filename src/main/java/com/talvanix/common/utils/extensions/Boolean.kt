package com.talvanix.common.utils.extensions

/** Transforms false into null, and true into the passed in result. */
inline fun <R> Boolean.ifTrue(result: R): R? {
    return if (this) result else null
}

/** Transforms false into null, and true into the result of the passed in block, if it is true. */
inline fun <R> Boolean.ifTrue(block: () -> R): R? {
    return if (this) block.invoke() else null
}
