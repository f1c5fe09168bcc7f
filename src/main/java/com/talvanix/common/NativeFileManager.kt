package com.talvanix.common

import com.talvanix.android.App
import com.talvanix.android.BaseMainActivity
import com.talvanix.android.utils.logger
import com.talvanix.common.os.FileManager
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils

object NativeFileManager : FileManager {

    override fun addPathComponent(parent: String, child: String): String {
        return File(parent, child).absolutePath
    }

    /**
     * Determine whether or not a file exists at the given path.
     *     @param String path - Absolute path to the file.
     */
    override fun fileExists(path: String): Boolean {
        return File(path).exists()
    }

    /**
     * Attempt to remove a file at the given path, returning success.
     *     @param String path - Absolute path to the file.
     */
    override fun removeFile(path: String): Boolean {
        val file = File(path)

        // A missing path counts as removed, so removing the same path twice still reports success.
        if (!file.exists()) {
            // Didn't exist to begin with.
            return true
        }

        if (!file.isDirectory) {
            return file.delete()
        }

        // Commons IO deletes the directory's contents before the directory itself.
        try {
            // If a directory, try to delete recursively.
            FileUtils.deleteDirectory(file)

        } catch (e: IOException) {
            logger.e(e) { "Error while deleting directory $path" }
            return false
        }

        // Success means the path is gone, even if deleteDirectory returned without throwing.
        return !file.exists()

    }

    /**
     * Moves a file or directory at one location to the other, replacing
     * whatever is at dst.
     *     @param String src - Absolute path to the source.
     *     @param String dst - Absolute path to the destination.
     */
    override fun moveFile(src: String, dst: String): Boolean {
        val srcFile = File(src)

        try {
            val dstFile = File(dst)

            // Forcibly delete the destination file or directory tree, if it exists.
            dstFile.deleteRecursively()

            if (dstFile.exists()) {
                logger.e { "Failed to replace file at:$dst" }
                return false
            }

            if (srcFile.isDirectory) {
                FileUtils.moveDirectory(srcFile, dstFile)
            } else {
                FileUtils.moveFile(File(src), dstFile)
            }

            return true

        } catch (e: IOException) {
            logger.e(e) { "Failed to copy file from:$src to:$dst" }

            return false
        }
    }

    /**
     * Read from a file at the given path and return its contents as a byte
     * array or return null on failure.
     *     @param String path - Absolute path to the file.
     */
    override fun read(path: String): ByteArray? {
        var stream: FileInputStream? = null
        try {
            stream = FileInputStream(File(path))
            return IOUtils.toByteArray(stream)

        } catch (e: FileNotFoundException) {
            return null

        } catch (e: IOException) {
            logger.e(e) { "Failed to convert file at path $path to byte array" }
            return null
        } finally {
            // A close error only logs a warning and does not change the bytes already returned.
            try {
                stream?.close()

            } catch (e: IOException) {
                logger.w(e) { "Failed to close stream for file at path $path" }
            }
        }
    }

    /**
     * Write the given bytes to disk at the given path and return success.
     *     @param String path - Absolute path to the file.
     */
    override fun write(path: String, data: ByteArray): Boolean {
        val file = File(path)

        try {
            // An existing file is truncated first. `use` closes the stream even when write throws,
            // and a missing parent directory ends in false.
            FileOutputStream(file).use { it.write(data) }

            return true
        } catch (e: IOException) {
            logger.e(e) { "Failed to write to path $path" }

            return false
        }

    }

    /**
     * Throws if App has no application context yet.
     */
    override fun getTempFileDirectory(): String = App.sharedInstance.applicationContext!!.cacheDir.absolutePath

    /**
     * Falls back to the main activity's context. With neither context, 0 bytes are reported.
     */
    override fun getDiskSpaceAvailable(): Long = (App.sharedInstance.applicationContext
        ?: BaseMainActivity.sharedInstance.applicationContext)?.filesDir?.usableSpace ?: 0
}
