package com.talvanix.common.os

/**
 * Interface for managing the device's network communications.  Usually this would be connected to an
 * implementation of the OS-specific network status interface.
 */
fun interface NetworkManager {
    /**
     * Gets the current network availability status.
     * @return true to indicate the device can connect to a network; false otherwise.
     */
    fun isOnline(): Boolean
}
