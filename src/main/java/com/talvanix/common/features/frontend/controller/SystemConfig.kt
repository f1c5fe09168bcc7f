/*
 * Holds system configuration values as a kotlinx serializable data class, so it converts to and
 * from formats such as JSON by property name; no field has a default, so decoding fails if any is
 * missing.
 */
package com.talvanix.common.features.frontend.controller

import kotlinx.serialization.Serializable

@Serializable
data class SystemConfig(
    val apiBaseUrl: String,
    val environment: String,
    val frontEndCommit: String,
    val backEndBuild: String,
    val contentVersion: String,
    val contentEnvironment: String,
    val version: String,
    val platform: Int,
    val machineId: Int,
    val instanceType: String,
    val coreContentSize: String
)
