package com.talvanix.common.os

/**
 * Interface to get information about the device's filesystem.  Implementations will be platform-specific, so those
 * will be defined in each platform's UI source folder.
 */
interface FileManager {
    /**
     * Joins the path components and normalizes the result using platform-specific rules.
     * @param path The parent component of the new path, usually a directory.
     * @param component The child component of the new path, usually a file name.
     * @return A new path with the specified components.
     */
    fun addPathComponent(path: String, component: String): String

    /**
     * Checks for the existence of a file.
     * @param path The full path to the file.
     * @return true if the file exists; false otherwise.
     */
    fun fileExists(path: String): Boolean

    /**
     * Gets the amount of available storage space.
     * @return The amount of available disk space, in bytes.
     */
    fun getDiskSpaceAvailable(): Long

    /**
     * Gets the location of a directory that can be used for temporary files on the device.
     * @return The directory path; an empty string if unable to access that path.
     */
    fun getTempFileDirectory(): String

    /**
     * Moves a file to a new location (including a new name if desired).  If the destination file already
     * exists, it will be overwritten.
     * @param sourcePath The full path of the source file to move.
     * @param targetPath The full path of the destination location or filename.
     * @return true to indicate success; false indicates the move operation failed.
     */
    fun moveFile(sourcePath: String, targetPath: String): Boolean

    /**
     * Reads the contents of a file into memory.
     * @param path The file path and filename.
     * @return An array of bytes; null on any error.
     */
    fun read(path: String): ByteArray?

    /**
     * Removes a file from the filesystem.
     * @param path The full path of the file to remove.
     * @return true to indicate success; false indicates the remove operation failed.
     */
    fun removeFile(path: String): Boolean

    /**
     * Writes data to a file.  If the file does not exist, it will be created.  If the file does exist, it
     * will be overwritten (not appended!)
     * @param path The full path and filename of the file to write.
     * @param data An array of bytes. If the size is 0, then the file will be truncated to a length of 0 bytes.
     * @return true to indicate success; false indicates the write operation failed.
     */
    fun write(path: String, data: ByteArray): Boolean
}
