package com.talvanix.android

import android.content.Context
import com.talvanix.android.utils.logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object BeckerResourceHelper {

  fun getResourceDatabaseDirectory(context: Context): File {
    // Resolve the database directory through a placeholder file name
    return context.getDatabasePath("__non_existent_file__").parentFile!!
  }

  private fun getFile(context: Context, file: String): File {
    return context.getDatabasePath(file)
  }

  fun getPath(context: Context, file: String): String {
    return getFile(context, file).path
  }

  private fun exists(context: Context, file: String): Boolean {
    return getFile(context, file).exists()
  }

  @Synchronized
  private fun create(context: Context, file: String) {
    try {
      // Parent directories are made first, since createNewFile fails when the directory is
      // missing.
      val dirs = getFile(context, file).getParentFile()!!
      dirs.mkdirs()
      getFile(context, file).createNewFile()
    } catch (e: IOException) {
      logger.e(e) { "Failed to create file: $file" }
    }
  }

  @Synchronized
  private fun delete(context: Context, file: String) {
    // The file in the database folder, where install writes it (deleteFile works on the files folder).
    getFile(context, file).delete()
  }

  @Synchronized
  fun install(context: Context, inputStream: InputStream, file: String, reinstallIfExists: Boolean): Boolean {
    val exists = exists(context, file)

    if (exists && !reinstallIfExists) {
      return true
    }
    if (exists) {
      delete(context, file)
    }
    try {
      create(context, file)
      // Append is false, so any existing content is overwritten from the start.
      val outputStream: OutputStream = FileOutputStream(getPath(context, file), false)
      copyStream(inputStream, outputStream)
      return true;
    } catch (e: IOException) {
      logger.e(e) { "Failed to install file: $file" }
      return false
    }
  }

  @Synchronized
  private fun copyStream(input: InputStream, output: OutputStream) {
    val buffer = ByteArray(1024)
    var length: Int
    // Copies in 1024-byte chunks until read returns -1 at end of stream; both streams are closed
    // also when it fails.
    try {
      while ((input.read(buffer).also { length = it }) != -1) {
        output.write(buffer, 0, length)
      }
    } finally {
      output.close()
      input.close()
    }
  }
}
