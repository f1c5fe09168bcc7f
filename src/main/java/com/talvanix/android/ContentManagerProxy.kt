/*
 * Receives content manager lifecycle callbacks and logs each one. After a successful
 * initialization or an installed update, it asks the shared core to notify that the content state
 * changed.
 */
package com.talvanix.android

import android.os.Handler
import android.os.Looper
import com.talvanix.android.utils.logger
import com.talvanix.core.DjinniCSIContentManagerNotification
import com.talvanix.examreview.Core

class ContentManagerProxy : DjinniCSIContentManagerNotification() {
  override fun InitializationFailed() {
    logger.w { "ContentManager initialization failed" }
  }

  override fun InitializationSucceed() {
    logger.i { "ContentManager initialization succeeded" }
    val kmmCore = Core.kmmCore
    // If the core does not exist yet, the notification is posted to the main thread 1 ms later. If
    // the core is still null then, no notification is sent.
    if (kmmCore == null) {
      // Core is not available yet; retry on the main looper
      val mainHandler = Handler(Looper.getMainLooper())
      mainHandler.postDelayed({
        Core.kmmCore?.notifyContentStateChanged()
      }, 1)
    } else {
      kmmCore.notifyContentStateChanged()
    }
  }

  override fun UpdateReady() {
    logger.i { "ContentManager update ready" }
  }

  override fun UpdateInstalled() {
    logger.i { "ContentManager update installed" }
    Core.kmmCore?.notifyContentStateChanged()
  }

  override fun UpdateFailed() {
    logger.w { "ContentManager update failed" }
  }
}
