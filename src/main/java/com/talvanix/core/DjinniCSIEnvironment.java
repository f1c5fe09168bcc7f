package com.talvanix.core;

/**
 * DjinniCSICore.GetEnvironment returns one of these four constants.
 */
public enum DjinniCSIEnvironment {
    /**
     * Production environment
     */
    ENVIRONMENTPRODUCTION,

    /**
     * Staging environment
     */
    ENVIRONMENTSTAGING,

    /**
     * Quality Assurance (QA) environment
     */
    ENVIRONMENTQA,

    /**
     * Development environment
     */
    ENVIRONMENTDEV,
}
