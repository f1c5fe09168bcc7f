/*
 * Pairs a student's activation code with the user license that goes with it.
 */
package com.talvanix.examreview.features.authentication.service

import com.talvanix.examreview.features.license.service.ActivationCode
import com.talvanix.examreview.features.license.service.UserLicense

data class Student(
    val activationCode: ActivationCode,
    val license: UserLicense
)
