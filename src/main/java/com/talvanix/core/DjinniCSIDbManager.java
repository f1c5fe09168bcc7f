/*
 * Static native entry points to the SQLite databases. ExecuteQuery returns rows as a
 * DjinniCSIDbQueryResponse, ExecuteUpdate returns an int, and AddStateDatabaseInitializationScript
 * takes SQL text. Both execute calls choose their target through a DjinniCSIDatabaseLocator and
 * pass sqlParams as typed DjinniCSIDbField values with the command.
 */
package com.talvanix.core;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * CSI SQLite database access abstraction interface.
 */
public abstract class DjinniCSIDbManager {
    public static native DjinniCSIDbQueryResponse ExecuteQuery(DjinniCSIDatabaseLocator locator, String command, ArrayList<DjinniCSIDbField> sqlParams);

    public static native int ExecuteUpdate(DjinniCSIDatabaseLocator locator, String command, ArrayList<DjinniCSIDbField> sqlParams);

    public static native void AddStateDatabaseInitializationScript(String sqlScript);

    private static final class CppProxy extends DjinniCSIDbManager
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
            // getAndSet lets only the first caller release the native handle, so destroy followed
            // by finalize frees it once.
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
