package com.talvanix.core;

/**
 * This interface is used to perform updates on the
 * login state.
 */
public abstract class DjinniCSIActivation {
    /**
     * Mark a user as logged in.
     */
    abstract public void SetLoggedInAs(
            String userId,
            String userName);

    /**
     * Mark the user as logged out.
     */
    abstract public void SetLoggedOut(String userId);
}
