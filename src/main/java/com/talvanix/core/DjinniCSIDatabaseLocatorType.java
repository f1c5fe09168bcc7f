package com.talvanix.core;

/**
 * Specifies how to locate the database.
 */
public enum DjinniCSIDatabaseLocatorType {
    /**
     * Locates the database by its ID.
     */
    ID,

    /**
     * When database type is specified by an active content's filename.
     */
    ACTIVE_CONTENT_FILENAME,

    /**
     * When database type is specified by a full path.
     */
    PATH,
}
