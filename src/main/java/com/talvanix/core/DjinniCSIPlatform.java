package com.talvanix.core;

/**
 * Platform on which the code is running.
 */
public enum DjinniCSIPlatform {
    /**
     * Android phone
     */
    ANDROIDPHONE,

    /**
     * Android tablet
     */
    ANDROIDTABLET,
}
