/*
 * Declares a task with one Perform method, plus a private proxy that runs it by calling into a
 * native object through a handle. destroy releases the handle once, and finalize calls destroy if
 * nothing else did.
 */
package com.talvanix.core;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A task, implemented natively, to be run by DjinniCSIThreads.
 */
public abstract class DjinniCSIThreadsAsyncTask {
    /**
     * Run the task.
     */
    abstract public void Perform();

    private static final class CppProxy extends DjinniCSIThreadsAsyncTask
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
            // getAndSet lets only the first of destroy and finalize release the native object.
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
        public void Perform()
        {
            // Checked only when JVM assertions are enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_Perform(this.nativeRef);
        }
        private native void native_Perform(long _nativeRef);
    }
}
