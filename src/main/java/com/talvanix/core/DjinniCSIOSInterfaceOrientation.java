package com.talvanix.core;

/**
 * Interface orientations, used by DjinniCSIOS.LockInterfaceOrientations.
 */
public enum DjinniCSIOSInterfaceOrientation {
    /**
     * Portrait orientation
     */
    PORTRAIT,

    /**
     * Landscape orientation
     */
    LANDSCAPE,
}
