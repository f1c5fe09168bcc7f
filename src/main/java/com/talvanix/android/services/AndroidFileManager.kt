/*
 * Implements the core's file manager interface with java.io.File and Apache Commons IO. Each
 * method takes plain path strings and signals failure through its return value, logging the
 * exception instead of throwing it. The temp directory and free space come from the application
 * context published by App.
 */
package com.talvanix.android.services

import com.talvanix.android.App
import com.talvanix.android.BaseMainActivity
import com.talvanix.android.utils.logger
import com.talvanix.core.DjinniCSIFileManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils

class AndroidFileManager : DjinniCSIFileManager() {
  override fun CreateDirectory(path: String): Boolean {
    val folder = File(path)
    // Returns true for any existing path, even when it is a regular file rather than a directory.
    return folder.exists() || folder.mkdirs()
  }

  override fun IsDirectory(path: String): Boolean {
    val file = File(path)
    return file.exists() && file.isDirectory
  }

  override fun FileExists(path: String): Boolean {
    val file = File(path)
    return file.exists()
  }

  override fun RemoveFile(path: String): Boolean {
    val file = File(path)
    // A missing path counts as already removed.
    if (!file.exists())
      return true
    if (file.isDirectory) {
      try {
        FileUtils.deleteDirectory(file)
        // Success is judged by the path no longer existing.
        return !file.exists()
      } catch (e: IOException) {
        logger.e(e) { "Error while deleting directory $path" }
        return false
      }
    } else {
      return file.delete()
    }
  }

  override fun Write(path: String, data: ByteArray?): Boolean {
    // A null buffer writes nothing and returns false. Otherwise the file is created or truncated
    // and replaced by data.
    if (data != null) {
      val file = File(path)
      try {
        FileOutputStream(file).use { it.write(data) }
      } catch (ioe: IOException) {
        ioe.printStackTrace()
        return false
      }
      return true
    }
    return false
  }

  override fun Read(path: String): ByteArray {
    val file = File(path)
    var result: ByteArray
    var stream: InputStream? = null
    try {
      stream = FileInputStream(file)
      result = IOUtils.toByteArray(stream)
    } catch (e: IOException) {
      logger.e(e) { "Failed to convert file at path $path to byte array" }
      // Any read error yields an empty array, the same result as reading an empty file.
      result = byteArrayOf()
    } finally {
      try {
        stream?.close()
      } catch (e: IOException) {
        logger.w(e) { "Failed to close stream for file at path $path" }
      }
    }
    return result
  }

  override fun CopyFile(src: String, dst: String): Boolean {
    val file = File(src)
    try {
      // Directories are copied recursively to dst, and a regular file is copied to dst as a file
      // path.
      if (file.isDirectory) FileUtils.copyDirectory(file, File(dst)) else FileUtils.copyFile(File(src), File(dst))
    } catch (e: IOException) {
      logger.e(e) { "Failed to copy file from:${src} to:$dst" }
      return false
    }
    return true
  }

  override fun MoveFile(src: String, dst: String): Boolean {
    val file = File(src)
    try {
      if (file.isDirectory) FileUtils.moveDirectory(file, File(dst)) else FileUtils.moveFile(File(src), File(dst))
    } catch (e: IOException) {
      logger.e(e) { "Failed to copy file from:${src} to:$dst" }
      return false
    }
    return true
  }

  override fun ContentsOfDirectory(path: String): ArrayList<String> {
    val file = File(path)
    // A missing path or a non-directory gives an empty list. Entries are absolute paths, one level
    // deep, in listFiles order.
    if (!file.isDirectory) return ArrayList()
    val list = ArrayList<String>()
    val filesInFolder: Array<out File>? = file.listFiles()
    filesInFolder?.forEach {
      list.add(it.absolutePath)
    }
    return list
  }

  override fun GetFileSize(path: String): Long {
    // File.length returns 0 for a missing file, so 0 covers both missing and empty files.
    return File(path).length()
  }

  override fun GetTempFileDirectory(): String {
    val ctx = App.sharedInstance.applicationContext ?: BaseMainActivity.sharedInstance.applicationContext
    return ctx!!.cacheDir.absolutePath
  }

  override fun GetDiskSpaceAvailable(): Long {
    val ctx = App.sharedInstance.applicationContext ?: BaseMainActivity.sharedInstance.applicationContext
    return ctx?.filesDir?.usableSpace ?: 0L
  }
}
