/*
 * Pairs an annotation's UUID with its XML text. Both are set once in the constructor and read
 * through getters, and toString prints the full snippet.
 */
package com.talvanix.core;

/**
 * A single annotation in an XFDF document.
 */
public final class DjinniCSIXfdfChange {
    /**
     * The annotation's UUID.
     */
    final String mUuid;

    /**
     * The annotation's XML.
     */
    final String mXmlSnippet;

    /**
     * Neither argument is checked, so either may be stored as null.
     */
    public DjinniCSIXfdfChange(
            String uuid,
            String xmlSnippet) {
        this.mUuid = uuid;
        this.mXmlSnippet = xmlSnippet;
    }

    public String getUuid() {
        return mUuid;
    }

    public String getXmlSnippet() {
        return mXmlSnippet;
    }

    @Override
    public String toString() {
        return "DjinniCSIXfdfChange{" +
                "mUuid=" + mUuid +
                ",mXmlSnippet=" + mXmlSnippet +
                "}";
    }
}
