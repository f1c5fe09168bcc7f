package com.talvanix.platform

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

actual val MainDispatcher: CoroutineDispatcher = Dispatchers.Main

actual val DefaultBackgroundDispatcher: CoroutineDispatcher = Dispatchers.Default

/**
 * Network requests run on IO because it tolerates blocking calls.
 */
actual val NetworkRequestDispatcher: CoroutineDispatcher = Dispatchers.IO
