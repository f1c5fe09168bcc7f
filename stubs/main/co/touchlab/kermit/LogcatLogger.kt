// Stand-in for kermit 0.1.x's Android LogcatLogger (co.touchlab.kermit), whose Android artifact no
// registry serves: writes each message to android.util.Log at its severity.
package co.touchlab.kermit

import android.util.Log

class LogcatLogger : Logger() {
    override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
        when (severity) {
            Severity.Verbose -> Log.v(tag, message, throwable)
            Severity.Debug -> Log.d(tag, message, throwable)
            Severity.Info -> Log.i(tag, message, throwable)
            Severity.Warn -> Log.w(tag, message, throwable)
            Severity.Error -> Log.e(tag, message, throwable)
            Severity.Assert -> Log.wtf(tag, message, throwable)
        }
    }
}
