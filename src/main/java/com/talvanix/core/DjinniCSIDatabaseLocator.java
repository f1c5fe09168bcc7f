package com.talvanix.core;

/**
 * This is used to locate the database we are using.
 */
public final class DjinniCSIDatabaseLocator {
    /**
     * Specifies how to locate the database.
     */
    final DjinniCSIDatabaseLocatorType mType;

    /**
     * When database type is specified by ID, this indicates the ID of the database.
     */
    final int mId;

    /**
     * When database type is specified by either content filename or full path,
     * this indicates the filename or the full path of the database.
     */
    final String mNameOrPath;

    /**
     * Only one of id and nameOrPath applies, chosen by type: ID uses id, and the other two types
     * use nameOrPath. Nothing here enforces that.
     */
    public DjinniCSIDatabaseLocator(
            DjinniCSIDatabaseLocatorType type,
            int id,
            String nameOrPath) {
        this.mType = type;
        this.mId = id;
        this.mNameOrPath = nameOrPath;
    }

    public DjinniCSIDatabaseLocatorType getType() {
        return mType;
    }

    public int getId() {
        return mId;
    }

    public String getNameOrPath() {
        return mNameOrPath;
    }

    @Override
    public String toString() {
        return "DjinniCSIDatabaseLocator{" +
                "mType=" + mType +
                ",mId=" + mId +
                ",mNameOrPath=" + mNameOrPath +
                "}";
    }
}
