package com.talvanix.core;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This represents the Core of the app CSI, which performs tasks such as application data sync
 * between client and the server.
 */
public abstract class DjinniCSICore {
    /**
     * Set the handler which will take sync notifications and handle them.
     * @param handler Class that implements DjinniCSISyncNotificationsHandler.
     */
    public static native void SetSyncNoficationsHandler(DjinniCSISyncNotificationsHandler handler);

    /**
     * Initialise the application core.
     */
    public static native void InitializeCore(DjinniCSICoreInitParams params);

    /**
     * Uninitialize the core.
     */
    public static native void UnInitializeCore();

    /**
     * Inform core that the app has been paused.
     */
    public static native void AppPaused();

    /**
     * Inform core that the app has been resumed.
     */
    public static native void AppResumed();

    /**
     * Check to see if the given activation code is valid.
     */
    public static native boolean ValidateActivation(String activationCode);

    /**
     * Start a sync with the server.
     */
    public static native void Sync();

    /**
     * Adds the given actions to the local queue and executes them.
     * @param actions the actions to be executed.
     */
    public static native boolean ActionStoreAddToLocalQueueAndExecuteActions(ArrayList<DjinniCSIActionStoreAction> actions);

    /**
     * Clear the cache.
     */
    public static native void ClearCache();

    /**
     * Get the content version string.
     */
    public static native String GetActiveContentVersionString();

    /**
     * Get the content environment.
     */
    public static native String GetContentEnvironment();

    /**
     * Get the environment.
     */
    public static native DjinniCSIEnvironment GetEnvironment();

    /**
     * Same handle ownership as the other proxies: non-zero on construction and released at most
     * once.
     */
    private static final class CppProxy extends DjinniCSICore
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Zero is refused before the field is assigned, so no proxy ever holds a zero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // The atomic test-and-set stops a user call and the finalizer thread from both freeing
            // the same handle.
            if (destroyed.getAndSet(true)) return;
            nativeDestroy(this.nativeRef);
        }
        @Override
        protected void finalize() throws java.lang.Throwable
        {
            // Covers proxies dropped without an explicit destroy; if destroy already ran, this
            // call returns immediately.
            destroy();
            super.finalize();
        }

        private native void nativeDestroy(long nativeRef);
    }
}
