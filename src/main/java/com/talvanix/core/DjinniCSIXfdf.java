/*
 * Exposes a static native parser that turns an XFDF document into added, updated and deleted
 * annotations, wrapped in a result with a success flag. The private proxy holds a native handle
 * and has no methods of its own; destroy frees the handle once, and finalize calls destroy.
 */
package com.talvanix.core;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * XFDF annotation parser.
 */
public abstract class DjinniCSIXfdf {
    /**
     * Parse the changes in an XFDF document.
     *
     * @param fullXml the full XFDF document
     */
    public static native DjinniCSIXfdfParseChangesResult ParseChanges(String fullXml);

    private static final class CppProxy extends DjinniCSIXfdf
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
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
    }
}
