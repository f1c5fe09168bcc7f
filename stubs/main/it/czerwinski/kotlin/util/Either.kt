// Stand-in for kotlin-util's Either (it.czerwinski.kotlin.util), which no registry serves: only the
// members this app calls.
package it.czerwinski.kotlin.util

/** A value of one of two types: Left (by convention the failure) or Right (the success). */
sealed class Either<out L, out R> {
    abstract val isLeft: Boolean
    abstract val isRight: Boolean

    /** The right value; throws NoSuchElementException on a left. */
    abstract fun get(): R

    /** The right value, or null on a left. */
    fun getOrNull(): R? = if (this is Right) value else null
}

data class Left<out L>(val value: L) : Either<L, Nothing>() {
    override val isLeft get() = true
    override val isRight get() = false
    override fun get(): Nothing = throw NoSuchElementException("Left has no right value: $value")
}

data class Right<out R>(val value: R) : Either<Nothing, R>() {
    override val isLeft get() = false
    override val isRight get() = true
    override fun get(): R = value
}
