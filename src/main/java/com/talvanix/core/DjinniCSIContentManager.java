package com.talvanix.core;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Interface exposed by Content Manager
 *
 * This interface is used to manage CSI content. The Content Manager can be used
 * to check for and download updates.
 */
public abstract class DjinniCSIContentManager {
    /**
     * Starts the downloading of all the child nodes of the provided node ID.
     *
     * @param nodeId Identifier of the content node for which to start downloading.
     */
    public static native void StartNodeDownload(String nodeId);

    /**
     * Stops the downloading of all the child nodes of the provided node ID.
     *
     * @param nodeId Identifier of the content node for which to stop downloading.
     */
    public static native void StopNodeDownload(String nodeId);

    /**
     * Starts the downloading of a file.
     *
     * @param fileName Relative path to the file to download.
     */
    public static native void StartFileDownload(String fileName);

    /**
     * Stops the downloading of a file specified by the provided filename.
     *
     * @param fileName Relative path to the file to download.
     */
    public static native void StopFileDownload(String fileName);

    /**
     * Check for updates to the content.
     */
    public static native void CheckForUpdates();

    /**
     * Activates the pending content update.
     */
    public static native void ApplyPendingUpdate();

    /**
     * Set a notification receiver for content manager callbacks.
     */
    public static native void SetNotificationHandler(DjinniCSIContentManagerNotification notificationHandler);

    /**
     * Retrieve loose files active version.
     */
    public static native String GetActiveVersion();

    /**
     * Retrieve loose files pending update version.
     */
    public static native String GetPendingUpdateVersion();

    /**
     * Retrieve loose files pending update size.
     */
    public static native long GetPendingUpdateSize();

    /**
     * Return the content tree.
     */
    public static native String GetContentTree();

    /**
     * Retrieve information about current downloads.
     */
    public static native String GetDownloadsInProgress();

    /**
     * Holds one native handle. The constructor rejects a zero handle, so every live proxy owns a
     * non-zero reference.
     */
    private static final class CppProxy extends DjinniCSIContentManager
    {
        /**
         * Final, so the handle cannot change after construction; destroy frees exactly this value.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // Only the first caller flips the flag and frees the native object; later calls,
            // including the one from finalize, return at once.
            if (destroyed.getAndSet(true)) return;
            nativeDestroy(this.nativeRef);
        }
        @Override
        protected void finalize() throws java.lang.Throwable
        {
            // Object.finalize does nothing, so this destroy is the only cleanup for a proxy that
            // was never destroyed explicitly.
            destroy();
            super.finalize();
        }

        private native void nativeDestroy(long nativeRef);
    }
}
