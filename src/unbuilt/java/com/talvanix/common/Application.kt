/*
 * Wraps a Core and builds one FrontendManager from it, exposed read-only.
 */
package com.talvanix.common

class Application(val core: Core) {
    /**
     * Built once per Application, so every getter call returns this same manager.
     */
    private val _frontendManager = FrontendManager(core)
    val frontendManager: FrontendManager
        get() = _frontendManager
}
