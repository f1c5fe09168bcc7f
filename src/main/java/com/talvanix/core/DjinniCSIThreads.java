package com.talvanix.core;

/**
 * Interface to methods to do multithreading.
 */
public abstract class DjinniCSIThreads {
    /**
     * Run the task on a new background thread.
     *
     * @param name name of the thread
     * @param task the task to run
     */
    abstract public void PerformInBackground(String name, DjinniCSIThreadsAsyncTask task);

    /**
     * Run the task on the main thread.
     */
    abstract public void PerformOnMainThread(DjinniCSIThreadsAsyncTask task);
}
