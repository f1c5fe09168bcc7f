package com.talvanix.core;

import java.util.HashSet;

/**
 * Interface containing OS-level operations.
 */
public abstract class DjinniCSIOS {
    /**
     * @return true if the device has Internet connectivity
     */
    abstract public boolean IsOnline();

    /**
     * Open an external URL.
     *
     * @return true if the URL was opened
     */
    abstract public boolean OpenExternalURL(String url);

    /**
     * Restrict the interface to the given orientations.
     */
    abstract public void LockInterfaceOrientations(HashSet<DjinniCSIOSInterfaceOrientation> orientations);

    /**
     * Allow all interface orientations.
     */
    abstract public void UnlockInterfaceOrientations();

    /**
     * Show a message to the user.
     */
    abstract public void ShowMessage(String message);

    /**
     * Print the file at <path>.
     *
     * @param path path to the file
     * @param mimeType MIME type of the file
     */
    abstract public void PrintFile(String path, String mimeType);

    /**
     * Enter or leave full screen mode.
     */
    abstract public void SetFullScreen(boolean fullScreen);
}
