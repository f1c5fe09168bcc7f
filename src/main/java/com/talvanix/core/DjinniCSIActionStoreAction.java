/*
 * Immutable record of one action to run: a short action index, an integer key, a string key, a
 * creation timestamp and a payload string, each set once by the constructor and read back through
 * its getter.
 */
package com.talvanix.core;

/**
 * This record defines an action to execute.
 */
public final class DjinniCSIActionStoreAction {
    /**
     * The action index.
     */
    final short mAction;

    /**
     * The integer key parameter.
     */
    final long mIntKey;

    /**
     * The string key parameter.
     */
    final String mStrKey;

    /**
     * Timestamp when the action was created.
     */
    final long mCreated;

    /**
     * Action payload.
     */
    final String mPayload;

    /**
     * No checks are made: null strings and any numeric values, including negative timestamps, are
     * stored as given.
     */
    public DjinniCSIActionStoreAction(
            short action,
            long intKey,
            String strKey,
            long created,
            String payload) {
        this.mAction = action;
        this.mIntKey = intKey;
        this.mStrKey = strKey;
        this.mCreated = created;
        this.mPayload = payload;
    }

    public short getAction() {
        return mAction;
    }

    public long getIntKey() {
        return mIntKey;
    }

    public String getStrKey() {
        return mStrKey;
    }

    public long getCreated() {
        return mCreated;
    }

    public String getPayload() {
        return mPayload;
    }

    @Override
    public String toString() {
        // String concatenation prints a null string key or payload as the text null rather than
        // throwing.
        return "DjinniCSIActionStoreAction{" +
                "mAction=" + mAction +
                ",mIntKey=" + mIntKey +
                ",mStrKey=" + mStrKey +
                ",mCreated=" + mCreated +
                ",mPayload=" + mPayload +
                "}";
    }
}
