/*
 * Carries a query's outcome: a success flag, the column names and the rows, each row a
 * DjinniCSIDbRecord. The lists are stored and returned by reference, so edits made through the
 * getters change this response.
 */
package com.talvanix.core;

import java.util.ArrayList;

public final class DjinniCSIDbQueryResponse {
    /**
     * Indicates if the query was successfully executed.
     */
    final boolean mSuccess;

    /**
     * The array of column names.
     */
    final ArrayList<String> mColumnNames;

    /**
     * An array of the records queried.
     */
    final ArrayList<DjinniCSIDbRecord> mRecords;

    public DjinniCSIDbQueryResponse(
            boolean success,
            ArrayList<String> columnNames,
            ArrayList<DjinniCSIDbRecord> records) {
        this.mSuccess = success;
        this.mColumnNames = columnNames;
        this.mRecords = records;
    }

    public boolean getSuccess() {
        return mSuccess;
    }

    public ArrayList<String> getColumnNames() {
        return mColumnNames;
    }

    public ArrayList<DjinniCSIDbRecord> getRecords() {
        return mRecords;
    }

    @Override
    public String toString() {
        // ArrayList.toString prints each record through DjinniCSIDbRecord.toString, and any binary
        // field values inside appear as array identity strings.
        return "DjinniCSIDbQueryResponse{" +
                "mSuccess=" + mSuccess +
                ",mColumnNames=" + mColumnNames +
                ",mRecords=" + mRecords +
                "}";
    }
}
