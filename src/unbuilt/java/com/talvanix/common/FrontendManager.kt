package com.talvanix.common

class FrontendManager(val core: Core) {
    /** Returns true if users should be allowed to use a custom frontend. */
    fun allowCustomFrontends(): Boolean = core.debug

    /**
     * Both start null and stay null until a caller assigns them.
     */
    var embeddedFrontendCommit: String? = null
    var embeddedFrontendBranch: String? = null
}
