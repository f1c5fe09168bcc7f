/*
 * Deployment environments, each with a display name and a lookup key.
 */
package com.talvanix.common.app

enum class Environment(val longName: String, val databaseKey: String) {

    Dev("Development", "dev"),
    QA("QA", "qa"),
    Prod("Production", "prod");

    companion object {

        /**
         * Throws NoSuchElementException for an unknown key; matching is case-sensitive, so "Prod"
         * fails.
         */
        fun fromDatabaseString(s: String) = values().first { it.databaseKey == s }
    }
}
