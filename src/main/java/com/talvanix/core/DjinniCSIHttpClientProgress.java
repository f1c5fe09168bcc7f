/*
 * Declares the callbacks for an HTTP client request's progress, plus a private proxy that forwards
 * each callback to a native object named by a handle. The proxy owns that handle. destroy releases
 * it once, and finalize calls destroy when the proxy is collected, so an explicit release and the
 * collector never free it twice.
 */
package com.talvanix.core;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Progress callback, implemented natively, for a DjinniCSIHttpClient request.
 */
public abstract class DjinniCSIHttpClientProgress {
    /**
     * Called when the request starts.
     */
    abstract public void onStart();

    /**
     * Called as data is received.
     *
     * @param total total number of bytes, or -1 if unknown
     * @param downloaded number of bytes received so far
     * @param bytesPerSec current speed, or -1 if unknown
     */
    abstract public void onProgress(long total, long downloaded, long bytesPerSec);

    /**
     * Called when the request has finished.
     */
    abstract public void onFinish(DjinniCSIHttpClientResponse response);

    /**
     * The private constructor rejects a zero handle, so every proxy refers to a native object.
     */
    private static final class CppProxy extends DjinniCSIHttpClientProgress
    {
        /**
         * Handle of the native object that receives the callbacks; it stays fixed for the proxy's
         * life.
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
            // getAndSet makes the release happen once, even when destroy and finalize run on
            // different threads.
            if (destroyed.getAndSet(true)) return;
            nativeDestroy(this.nativeRef);
        }
        @Override
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        private native void nativeDestroy(long nativeRef);

        @Override
        public void onStart()
        {
            // Checked only when JVM assertions are enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onStart(this.nativeRef);
        }
        private native void native_onStart(long _nativeRef);

        @Override
        public void onProgress(long total, long downloaded, long bytesPerSec)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onProgress(this.nativeRef, total, downloaded, bytesPerSec);
        }
        private native void native_onProgress(long _nativeRef, long total, long downloaded, long bytesPerSec);

        @Override
        public void onFinish(DjinniCSIHttpClientResponse response)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onFinish(this.nativeRef, response);
        }
        private native void native_onFinish(long _nativeRef, DjinniCSIHttpClientResponse response);
    }
}
