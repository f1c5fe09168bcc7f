/*
 * Sends the same user identity, log messages and exceptions to both Firebase Crashlytics and
 * Sentry. setEnvironmentAndEmail sets the Crashlytics user id to "environment/email", writing
 * "null" and "" for the missing parts. It clears the Sentry user when the email is null.
 */
package com.talvanix.android.utils

import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.sentry.Sentry
import io.sentry.protocol.User

object CrashReporter {
    fun setEnvironmentAndEmail(environment:String?, email:String?) {
        FirebaseCrashlytics.getInstance().setUserId("${environment ?: "null"}/${email?:""}")

        val sentryUser = if (email == null) null
        else {
            val newUser = User()
            newUser.id = email
            newUser
        }
        Sentry.setUser(sentryUser)
        Sentry.setTag("environment", environment ?: "")
    }

    fun logMessage(message:String) {
        FirebaseCrashlytics.getInstance().log(message)
        Sentry.addBreadcrumb(message)
    }

    fun logThrowable(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
        Sentry.captureException(throwable)
    }
}
