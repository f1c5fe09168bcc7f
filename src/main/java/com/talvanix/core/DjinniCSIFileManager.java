package com.talvanix.core;

import java.util.ArrayList;

/**
 * Interface to the file system. 
 */
public abstract class DjinniCSIFileManager {
    /**
     * Read a binary file and return its contents
     *
     * @param path path to the binary file
     * @return binary data read from the file
     */
    abstract public byte[] Read(String path);

    /**
     * Write a binary file containing the data specified.
     *
     * @param path full path to write the file to.
     * @param data array of bytes to write
     * @return true if the file was written successfully
     */
    abstract public boolean Write(String path, byte[] data);

    /**
     * Copies a file from the source file path to the destination file path.
     * 
     * @param source file path to copy the file from.
     * @param destination file path to copy the file to.
     * @return true if the file was copied successfully.
     */
    abstract public boolean CopyFile(String source, String destination);

    /**
     * Move a file from the source file path to the destination file path.
     * 
     * @param source file path to move the file from.
     * @param destination file path to move the file to.
     * @return true if the file was moved successfully.
     */
    abstract public boolean MoveFile(String source, String destination);

    /**
     * Delete the file at <path>.
     *
     * @param path path to the file to delete.
     * @return true if the file was deleted successfully, false otherwise
     */
    abstract public boolean RemoveFile(String path);

    /**
     * Create a directory at <path>.
     *
     * @param path path to the directory to create.
     * @return true if the directory was created, false otherwise.
     */
    abstract public boolean CreateDirectory(String path);

    /**
     * Get the size of the file at <path>
     * 
     * @param path path to the file.
     * @return number of bytes in file
     */
    abstract public long GetFileSize(String path);

    /**
     * Gets a list of contents in a directory
     * 
     * @param path path to the directory
     * @return the list of contents
     */
    abstract public ArrayList<String> ContentsOfDirectory(String path);

    /**
     * Get the amount of disk space currently available on the device.
     */
    abstract public long GetDiskSpaceAvailable();

    /**
     * Get the path of a directory for storing temporary files.
     */
    abstract public String GetTempFileDirectory();

    /**
     * See if the file or directory at the specified path exists.
     *
     * @param path path to the file or directory.
     * @return true if the file exists, false otherwise.
     */
    abstract public boolean FileExists(String path);

    /**
     * See if the file at <path> is a directory
     * 
     * @param path path to the file
     * @return true if <path> is a directory, false otherwise. 
     */
    abstract public boolean IsDirectory(String path);
}
