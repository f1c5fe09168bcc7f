package com.talvanix.core;

import java.util.concurrent.atomic.AtomicBoolean;

/* This is the core application programming interface (API) exposed
 * by the CPA.
 */
public abstract class DjinniCSICpa {
    /**
     * Inform cpa that the app has been paused.
     */
    public static native void AppPaused();

    /**
     * Inform cpa that the app has been resumed.
     */
    public static native void AppResumed();

    /**
     * Clears the CPA cache.
     */
    public static native void ClearCpaCache();

    /**
     * Initialise the CPA.
     *
     * @param coreInitParams information used by the core to initialize and store state
     * @param view component that hosts the webview.
     * @param threads interface to methods to do multithreading
     * @param httpClient interface to perform http requests
     * @param contentFileManager interface to perform file operations
     * @param os interface containing os-level operations
     * @param activation the activation manager.
     * @param notificationHandler to receive content manager callbacks
     */
    public static native void InitializeCpa(
            DjinniCSICoreInitParams coreInitParams,
            DjinniCSIView view,
            DjinniCSIThreads threads,
            DjinniCSIHttpClient httpClient,
            DjinniCSIFileManager contentFileManager,
            DjinniCSIOS os,
            DjinniCSIActivation activation,
            DjinniCSIContentManagerNotification notificationHandler);

    /**
     * Gets the homepage path
     */
    public static native String GetHomepagePath();

    /**
     * Uninitialize the CPA.
     */
    public static native void UnInitializeCpa();

    /**
     * Native-backed proxy; the handle it wraps is released only through nativeDestroy, never by
     * Java code directly.
     */
    private static final class CppProxy extends DjinniCSICpa
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Rejects zero with RuntimeException, so destroy never passes a zero handle to native
            // code.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // Returns without side effects on every call after the first, so destroy may be called
            // any number of times.
            if (destroyed.getAndSet(true)) return;
            nativeDestroy(this.nativeRef);
        }
        @Override
        protected void finalize() throws java.lang.Throwable
        {
            // The finalizer runs on its own thread; the atomic flag in destroy keeps it from
            // racing an explicit destroy.
            destroy();
            super.finalize();
        }

        private native void nativeDestroy(long nativeRef);
    }
}
