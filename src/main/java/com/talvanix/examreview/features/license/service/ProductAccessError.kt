/*
 * Lists the reasons product access can be refused, each with the user-facing message in errorMsg.
 */
package com.talvanix.examreview.features.license.service

enum class ProductAccessError(val errorMsg: String) {
    UnknownUser("Unknown user"),
    ExpiredLicenses("All licenses are expired"),
    DisabledLicenses("All licenses are disabled"),
    ExpiredDisabledLicenses("All licenses are either expired or disabled"),
    NoLicenses("No licenses"),
    DemoExpired("Your trial period has expired."),
}
