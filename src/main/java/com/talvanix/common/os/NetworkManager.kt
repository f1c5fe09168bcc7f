package com.talvanix.common.os

/**
 * Interface for managing the device's network communications.  Usually this would be connected to an
 * implementation of the OS-specific network status interface.
 */
interface NetworkManager {
    /**
     * Gets the current network availability status.
     * @return true to indicate the device can connect to a network; false otherwise.
     */
    val isOnline: Boolean
}
