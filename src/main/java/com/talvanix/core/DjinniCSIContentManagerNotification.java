package com.talvanix.core;

/**
 * Callback Interface exposed by Content Manager.
 *
 * It is called when events occur.
 */
public abstract class DjinniCSIContentManagerNotification {
    /**
     * Notifies that the content is ready.
     */
    abstract public void InitializationSucceed();

    /**
     * Notifies that the content has failed to load
     */
    abstract public void InitializationFailed();


    /**
     * Notifies the client that new content is ready to be installed
     */
    abstract public void UpdateReady();

    /*
     * Callbacks after performing an update installation
     */

    /**
     * Called if ApplyPendingUpdate succeeds
     */
    abstract public void UpdateInstalled();

    /**
     * Called if ApplyPendingUpdate fails
     */
    abstract public void UpdateFailed();
}
