/*
 * Adds helpers around Either: unwrapping with a fallback, turning a block's result or non-fatal
 * throwable into Right or Left, and wrapping plain values on either side. catch never reads its
 * receiver.
 */
package com.talvanix.common.utils.extensions

import it.czerwinski.kotlin.util.Either
import it.czerwinski.kotlin.util.Left
import it.czerwinski.kotlin.util.Right
import it.czerwinski.kotlin.util.control.NonFatal
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/** Extract the contained value or an alternative value if left, exercising the provided predicate on left. */
@OptIn(ExperimentalContracts::class)
inline fun <A, B : Any> Either<A, B>.getOrHandle(default: (A) -> B): B {
    // This tells the compiler that default runs here at most once, and only on a left.
    contract {
        callsInPlace(default, kotlin.contracts.InvocationKind.AT_MOST_ONCE)
    }
    return when (val either = this) {
        is Left -> default(either.value)
        is Right -> either.value
    }
}

/** Returns this throwable if it is non-fatal, otherwise throws it. */
fun Throwable.nonFatalOrThrow(): Throwable {
    return if (NonFatal(this)) this else throw this
}

/** Runs f, wrapping its result in a right and non-fatal throwables in a left; fatal ones are rethrown. */
inline fun <L : Any, R> Either<L, R>.catch(f: () -> R): Either<Throwable, R> {
    // The suppression only silences a lint rule about catching Throwable; fatal throwables still
    // leave through nonFatalOrThrow.
    @Suppress("TooGenericExceptionCaught")
    return try {
        f().right()
    } catch (t: Throwable) {
        // Throwables that NonFatal rejects escape here instead of becoming a left.
        t.nonFatalOrThrow().left()
    }
}

/** Get a nullable value from either left or right, operating like Kotlin's standard library .getOrNull */
fun <A : Any?, B : Any?> Either<A, B>.orNull(): B? {
    // Drops the Left value. A Right holding null also gives null, so a null result does not tell
    // the two cases apart.
    return when (this) {
        is Left -> null
        is Right -> this.value
    }
}

/** Wraps this value in a left. */
fun <A> A.left(): Either<A, Nothing> = Left(this)

/** Wraps this value in a right. */
fun <A> A.right(): Either<Nothing, A> = Right(this)

/**
 * Returns its argument unchanged, for use where a mapping function is required.
 */
fun <A> identity(a: A): A = a

/** Wraps a value in a left, for callers that pass it as an argument. */
@JvmName("leftOf")
fun <A> left(a: A): Either<A, Nothing> = Left(a)

/** Wraps a value in a right, for callers that pass it as an argument. */
@JvmName("rightOf")
fun <A> right(a: A): Either<Nothing, A> = Right(a)

/**
 * Receiver form of identity. The JvmName gives it its own JVM method name, since both identity
 * functions take one Object argument.
 */
@JvmName("identityOf")
fun <A> A.identity(): A = this
