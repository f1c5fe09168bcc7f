/*
 * Implements AlertManager by showing a cancelable native dialog with an OK button, whatever thread
 * the caller is on.
 */
package com.talvanix.common

import android.app.Activity
import android.app.AlertDialog
import android.text.Html
import com.talvanix.common.os.AlertManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NativeAlertManager(val mainActivity: Activity) : AlertManager {

    override fun showMessage(title: String, message: String) {
        // Launching on the main dispatcher lets any thread call this, and the call returns before
        // the dialog appears.
        GlobalScope.launch(Dispatchers.Main) {
            AlertDialog
                .Builder(mainActivity)
                .setTitle(Html.fromHtml(Html.escapeHtml(title)))
                .setMessage(Html.fromHtml(Html.escapeHtml(message).replace("&#10;".toRegex(), "<br>")))
                .setCancelable(true)
                .setPositiveButton("OK", null)
                .create()
                .show()
        }
    }
}
