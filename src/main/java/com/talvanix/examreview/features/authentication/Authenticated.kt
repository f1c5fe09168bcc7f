/*
 * Gives implementers the current activated student, and calls
 * ControllerResponder.throwUnAuthorized when no student is activated.
 */
package com.talvanix.examreview.features.authentication

import com.talvanix.common.api.ControllerResponder
import com.talvanix.examreview.features.authentication.service.Student

interface Authenticated {

    val activationService: ActivationService

    fun getAuthStudent(): Student = activationService.getActivatedStudent() ?: run {
        ControllerResponder.throwUnAuthorized("Authentication required")
    }
}
