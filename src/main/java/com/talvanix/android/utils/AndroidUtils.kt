/*
 * Gathers device and app facts for the rest of the app: the CPU name from /proc/cpuinfo, device
 * name, model and OS text, package version, total memory, screen metrics and tablet size class. It
 * also derives a cached numeric machine id from the Android ID and the Wi-Fi MAC, sets the
 * orientations an activity allows, and converts between pixels and dp. Apart from getMachineId
 * calling getMacAddress, the members share no state except the cached id.
 */
package com.talvanix.android.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import com.jaredrummler.android.device.DeviceName
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.math.abs

/**
 * Modulus that keeps getMachineId's result below this value.
 */
private const val MAX_MACHINE_ID = 100000

object AndroidUtils {
    /**
     * Returns the value of the first "model name" or "cpu model" line; it returns an empty string
     * when neither appears or the read throws IOException.
     */
    val cpu: String
        get() {
            try {
                // Lines look like "model name : X"; the key has its spaces turned into underscores
                // before matching. The file is read whole first, so no handle stays open whichever way
                // this ends.
                val cpuInfo = BufferedReader(StringReader(File("/proc/cpuinfo").readText()))
                var line: String? = cpuInfo.readLine()

                while (line != null) {
                    // Splits at every colon and drops trailing empty pieces, so a line like "foo:"
                    // has size 1 and the next check skips it.
                    val result = line.split((":").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (result.size >= 2) {
                        var key = result[0]
                        val value = result[1]
                        // Example: "model name\t" trims to "model name", which then becomes
                        // "model_name".
                        key = key.trim { it <= ' ' }.replace(" ", "_")
                        if (key == "model_name") {
                            return value.trim { it <= ' ' }
                                .replace("\\s+".toRegex(), " ") // Collapse runs of whitespace into one space
                        }

                        if (key == "cpu_model") {
                            return value.trim { it <= ' ' }
                                .replace("\\s+".toRegex(), " ")
                        }
                    }
                    line = cpuInfo.readLine()
                }
                cpuInfo.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            return ""
        }

    val deviceName: String
        get() = DeviceName.getDeviceName()

    val deviceModel: String
        get() = Build.MODEL

    val deviceOS: String
        get() = "Android ${Build.VERSION.RELEASE}"

    /**
     * Return the version code of your application
     */
    fun getVersionCode(context: Context): Int {
        // Falls back to 0 when the package manager cannot find this app's own package.
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
    }

    fun getVersionName(context: Context): String? {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Total RAM in bytes as ActivityManager reports it, not the amount currently free.
     */
    fun getDeviceMemory(context: Context): Long {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)

        return memInfo.totalMem
    }

    fun getScreenSize(context: Context): DisplayMetrics {
        return context.resources.displayMetrics
    }

    /**
     * Cache for getMachineId; once it is set, it is returned for the rest of the process, whatever
     * context later calls pass.
     */
    private var sMachineId: Int? = null

    fun getMachineId(context: Context): Int {
        if (sMachineId == null) {
            // Setting 0 before computing leaves 0 cached if MD5 is unavailable, so the !! below
            // cannot fail.
            sMachineId = 0
            try {
                // The seed stays "0" when ANDROID_ID is null or empty, and a non-empty MAC is
                // appended to it.
                var s = "0"
                val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                if (androidId != null && !androidId.isEmpty()) {
                    s = androidId
                }

                val macAddress: String = getMacAddress(context)
                if (!macAddress.isEmpty()) {
                    s = s + macAddress
                }

                val messageDigest: MessageDigest = MessageDigest.getInstance("MD5")
                messageDigest.reset()
                messageDigest.update(s.toByteArray())
                val digest: ByteArray = messageDigest.digest()

                // Signum 1 reads the digest as non-negative; toInt keeps only its low 32 bits,
                // which may be negative, hence abs. For example, low bits of -1234567 give 1234567
                // % 100000 = 34567.
                val bigInt = BigInteger(1, digest)
                sMachineId = abs(bigInt.toInt()) % MAX_MACHINE_ID
            }
            catch (e: NoSuchAlgorithmException) {
                logger.e(e) { "Failed to generate machine id" }
            }
        }
        return sMachineId!!;
    }

    /**
     * A null MAC from the current Wi-Fi connection info becomes an empty string, so getMachineId
     * leaves it out.
     */
    fun getMacAddress(context: Context): String {
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wInfo = wifiManager.connectionInfo
        val macAddress = wInfo.macAddress
        return if (macAddress != null) {
            return macAddress;
        } else {
            return ""
        }
    }

    /**
     * Both flags allow user-chosen rotation, and one flag locks to that orientation. With neither
     * flag, an error is logged and the orientation is left unchanged.
     */
    fun setInterfaceOrientationsAllowed(activity: Activity, landscape:Boolean, portrait:Boolean) {
        val desiredOrientation:Int
        if ((landscape) && (portrait)) {
            desiredOrientation = SCREEN_ORIENTATION_USER
        }
        else if (landscape) {
            desiredOrientation = SCREEN_ORIENTATION_LANDSCAPE
        }
        else if (portrait) {
            desiredOrientation = SCREEN_ORIENTATION_PORTRAIT
        }
        else {
            logger.e { "Unexpected orientation settings - ignoring"}
            return
        }

        activity.requestedOrientation = desiredOrientation
    }

    /**
     * Infix and binds tighter than ==, so the size bits are masked before comparing. LARGE or
     * XLARGE screens count as tablets.
     */
    fun isTablet(context: Context): Boolean {
        val xLarge = context.resources.configuration.screenLayout and
            Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_XLARGE

        val large = context.resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_LARGE

        return (xLarge || large)
    }

    /**
     * dp = px / (densityDpi / 160); for example, at 480 dpi the factor is 3, so 300 px gives 100
     * dp.
     */
    fun convertPixelsToDp(px:Float, metrics: DisplayMetrics):Float {
        return px / (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    /**
     * Inverse of convertPixelsToDp: at 480 dpi, 100 dp gives 300 px.
     */
    fun convertDpToPixel(dp:Float, metrics: DisplayMetrics):Float {
        return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }
}
