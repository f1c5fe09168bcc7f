/*
 * Declares an empty class with no members or behavior.
 */
package com.talvanix.common.actionstore

class ActionFailureExternalSyntheticBackport0
