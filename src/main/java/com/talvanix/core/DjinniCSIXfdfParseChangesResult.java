/*
 * Pairs the parser's success flag with the changes it found; the constructor accepts any
 * combination of the two.
 */
package com.talvanix.core;

/**
 * Result of DjinniCSIXfdf.ParseChanges.
 */
public final class DjinniCSIXfdfParseChangesResult {
    /**
     * Indicates if the document was parsed successfully.
     */
    final boolean mSuccess;

    /**
     * The changes found in the document.
     */
    final DjinniCSIXfdfChanges mChanges;

    public DjinniCSIXfdfParseChangesResult(
            boolean success,
            DjinniCSIXfdfChanges changes) {
        this.mSuccess = success;
        this.mChanges = changes;
    }

    public boolean getSuccess() {
        return mSuccess;
    }

    public DjinniCSIXfdfChanges getChanges() {
        return mChanges;
    }

    @Override
    public String toString() {
        // The changes part nests the output of DjinniCSIXfdfChanges.toString.
        return "DjinniCSIXfdfParseChangesResult{" +
                "mSuccess=" + mSuccess +
                ",mChanges=" + mChanges +
                "}";
    }
}
