/*
 * Reports whether the device is online by checking the active network through ConnectivityManager
 * and then resolving a host name on a one-off single-thread executor. The caller waits at most
 * 2000 ms, and a timeout, an interruption or a failed lookup all count as offline.
 */
package com.talvanix.common

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import com.talvanix.common.os.NetworkManager
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class NativeNetworkManager(val mainActivity: Activity) : NetworkManager {

    override val isOnline: Boolean
        get() {
            // Without an application context there is no way to reach ConnectivityManager, so the
            // result is false.
            val context = mainActivity.applicationContext ?: return false
            val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connMgr.activeNetworkInfo
            if (networkInfo == null || !networkInfo.isConnected)
                return false
            var address: InetAddress? = null

            try {
                // Resolve a well-known host off the calling thread, giving up after the timeout.
                val executor = Executors.newSingleThreadExecutor()
                val future = executor.submit(object : Callable<InetAddress?> {
                    override fun call(): InetAddress? {
                        return resolveGoogleAddress()
                    }
                })
                // The worker thread ends once the lookup is done.
                executor.shutdown()
                val timeoutMS = 2000
                address = future.get(timeoutMS.toLong(), TimeUnit.MILLISECONDS)
                future.cancel(true)
            } catch (ex: InterruptedException) {
            } catch (ex: ExecutionException) {
            } catch (ex: TimeoutException) {
            }

            // A null address becomes the empty string and gives false, while a resolved address
            // gives true.
            return (address?.toString() ?: "") != ""
        }

    /**
     * Turns UnknownHostException into null, so an unresolvable host reads as offline rather than
     * failing the future.
     */
    private fun resolveGoogleAddress() = try {
        InetAddress.getByName("google.com")
    } catch (e: UnknownHostException) {
        null
    }

}
