/*
 * Pairs an activation code with the user license it grants.
 */
package com.talvanix.examreview.features.license.service

data class UserActivation(
    val activationCode: ActivationCode,
    val userLicense: UserLicense
)
