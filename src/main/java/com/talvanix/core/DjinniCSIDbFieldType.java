/*
 * Lists the five type tags that a DjinniCSIDbField can carry.
 */
package com.talvanix.core;

public enum DjinniCSIDbFieldType {
    DB_NULL,
    DB_INTEGER,
    DB_REAL,
    DB_TEXT,
    DB_BLOB,
}
