/*
 * A Kermit logger that forwards to LogcatLogger and prefixes each message with the simple class
 * name and method read from the current stack trace.
 */
package com.talvanix.platform

import co.touchlab.kermit.LogcatLogger
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import java.util.regex.Pattern

class BeckerLogger(
    private val minimumLoggableSeverity: Severity? = null
) : Logger() {
    private val logger: LogcatLogger = LogcatLogger()
    private val anonymousClass = Pattern.compile("(\\$\\d+)+$")

    /**
     * A null minimum blocks all output; otherwise a severity passes when its ordinal is at least
     * the minimum's and Logcat also accepts it.
     */
    override fun isLoggable(severity: Severity) = minimumLoggableSeverity
        ?.let { severity.ordinal >= it.ordinal && logger.isLoggable(severity) } ?: false

    override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
        logger.run {
            log(severity, callerPrefix().orEmpty() + message, tag, throwable)
        }
    }

    /**
     * Frame 8 is taken as the caller, so wrapping log in extra calls shifts the reported frame;
     * shorter stacks give no prefix.
     */
    private fun callerPrefix(): String? = Thread.currentThread().stackTrace.let { stack ->
        if (stack.size > CALL_STACK_INDEX) stack[CALL_STACK_INDEX].let { element ->
            "${createReadableStackElement(element.className)}#${element.methodName} "
        } else {
            null
        }
    }

    /**
     * Drops trailing anonymous-class suffixes, then the package, so com.a.Foo$1$2 becomes Foo.
     */
    private fun createReadableStackElement(className: String): String {
        val tag = className.let {
            val m = anonymousClass.matcher(it)
            if (m.find()) m.replaceAll("") else it
        }

        return tag.substring(tag.lastIndexOf('.') + 1)
    }

    companion object {
        private const val CALL_STACK_INDEX = 8
    }
}
