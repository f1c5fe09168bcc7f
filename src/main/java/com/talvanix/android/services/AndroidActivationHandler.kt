/*
 * Passes login and logout events to the crash reporter as environment and email, with a null email
 * on logout, then tells the shared core, if present, that login state changed.
 */
package com.talvanix.android.services

import com.talvanix.android.utils.CrashReporter
import com.talvanix.core.DjinniCSIActivation
import com.talvanix.examreview.Core

class AndroidActivationHandler : DjinniCSIActivation() {
  override fun SetLoggedInAs(environment: String, username: String) {
    CrashReporter.setEnvironmentAndEmail(environment, username)
    Core.kmmCore?.notifyLoggedInStateChanged()
  }

  override fun SetLoggedOut(environment: String) {
    CrashReporter.setEnvironmentAndEmail(environment, null)
    Core.kmmCore?.notifyLoggedInStateChanged()
  }
}
