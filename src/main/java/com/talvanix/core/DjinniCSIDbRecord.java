package com.talvanix.core;

import java.util.ArrayList;

/**
 * Represents a single queried row of data.
 */
public final class DjinniCSIDbRecord {
    /**
     * The array of values for this row of data.
     */
    final ArrayList<DjinniCSIDbField> mValues;

    /**
     * Keeps the caller's list itself, so later changes to that list alter this row.
     */
    public DjinniCSIDbRecord(ArrayList<DjinniCSIDbField> values) {
        this.mValues = values;
    }

    public ArrayList<DjinniCSIDbField> getValues() {
        return mValues;
    }

    @Override
    public String toString() {
        return "DjinniCSIDbRecord{" +
                "mValues=" + mValues +
                "}";
    }
}
