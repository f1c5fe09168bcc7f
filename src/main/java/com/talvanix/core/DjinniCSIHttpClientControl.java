package com.talvanix.core;

/**
 * Interface exposed by the HTTP client.
 *
 * This is used to control a request.
 */
public abstract class DjinniCSIHttpClientControl {
    /**
     * Resumes the network download in the background
     */
    public abstract void resume();

    /**
     * Resumes the network download and blocks until complete
     */
    public abstract void resumeAndWait();

    /**
     * Cancel the download, if applicable.
     */
    public abstract void cancel();
}
