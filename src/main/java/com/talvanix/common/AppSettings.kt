/*
 * Groups four read-only strings: database and state paths, version and build.
 */
package com.talvanix.common

data class AppSettings(
    val bundledDatabasePath: String,
    val statePath: String,
    val version: String,
    val build: String,
)
