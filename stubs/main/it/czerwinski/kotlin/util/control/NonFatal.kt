// Stand-in for kotlin-util's NonFatal (it.czerwinski.kotlin.util.control), which no registry serves.
package it.czerwinski.kotlin.util.control

/** Tells throwables that may be handled from those that must propagate (VM errors, interrupts). */
object NonFatal {
    operator fun invoke(throwable: Throwable): Boolean = when (throwable) {
        is VirtualMachineError, is ThreadDeath, is InterruptedException, is LinkageError -> false
        else -> true
    }
}
