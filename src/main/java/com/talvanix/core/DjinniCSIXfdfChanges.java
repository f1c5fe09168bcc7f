/*
 * Groups parsed annotation changes into three lists: adds and updates carry UUID and XML, and
 * deletes carry only UUIDs. The getters return the stored lists themselves, so a caller's edits
 * are seen by every holder.
 */
package com.talvanix.core;

import java.util.ArrayList;

/**
 * Annotation changes in an XFDF document.
 */
public final class DjinniCSIXfdfChanges {
    /**
     * Added annotations.
     */
    final ArrayList<DjinniCSIXfdfChange> mAdds;

    /**
     * Updated annotations.
     */
    final ArrayList<DjinniCSIXfdfChange> mUpdates;

    /**
     * UUIDs of deleted annotations.
     */
    final ArrayList<String> mDeletes;

    public DjinniCSIXfdfChanges(
            ArrayList<DjinniCSIXfdfChange> adds,
            ArrayList<DjinniCSIXfdfChange> updates,
            ArrayList<String> deletes) {
        this.mAdds = adds;
        this.mUpdates = updates;
        this.mDeletes = deletes;
    }

    public ArrayList<DjinniCSIXfdfChange> getAdds() {
        return mAdds;
    }

    public ArrayList<DjinniCSIXfdfChange> getUpdates() {
        return mUpdates;
    }

    public ArrayList<String> getDeletes() {
        return mDeletes;
    }

    @Override
    public String toString() {
        // Each list prints element by element through each change's own toString, so the output
        // includes every XML snippet.
        return "DjinniCSIXfdfChanges{" +
                "mAdds=" + mAdds +
                ",mUpdates=" + mUpdates +
                ",mDeletes=" + mDeletes +
                "}";
    }
}
