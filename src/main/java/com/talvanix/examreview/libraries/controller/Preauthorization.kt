/*
 * Guards controller actions by running the access lambda once and, when it returns false, calling
 * ControllerResponder.throwForbidden with a fixed message.
 */
package com.talvanix.examreview.libraries.controller

import com.talvanix.common.api.ControllerResponder

object Preauthorization {

    fun check(accessAllowedFn: () -> Boolean) {
        if (!accessAllowedFn()) {
            ControllerResponder.throwForbidden("Access is denied")
        }
    }

}
