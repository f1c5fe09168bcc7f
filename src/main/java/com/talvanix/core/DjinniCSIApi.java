/*
 * Static native entry points for API calls. PerformRequest takes a full request record and returns
 * a response record, while PerformApiRequest takes a method, URI and raw parameter bytes and
 * returns raw bytes.
 */
package com.talvanix.core;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Proxy to CSI API
 * 
 * Used to perform API requests
 */
public abstract class DjinniCSIApi {
    public static native DjinniCSIApiResponse PerformRequest(DjinniCSIApiRequest apiRequest);

    public static native byte[] PerformApiRequest(DjinniCSIApiRequestMethod requestType, String uri,
            byte[] parameters);

    private static final class CppProxy extends DjinniCSIApi
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Rejecting zero here means nativeDestroy is never handed a zero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet lets only the first caller free the handle, so an explicit destroy
            // followed by finalization frees it once.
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
