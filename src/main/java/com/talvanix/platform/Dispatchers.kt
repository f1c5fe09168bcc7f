/*
 * Shared coroutine dispatchers: the main thread for UI, Default for CPU work and IO for network
 * requests.
 */
package com.talvanix.platform

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

val mainDispatcher: CoroutineDispatcher = Dispatchers.Main

val defaultBackgroundDispatcher: CoroutineDispatcher = Dispatchers.Default

val networkRequestDispatcher: CoroutineDispatcher = Dispatchers.IO
