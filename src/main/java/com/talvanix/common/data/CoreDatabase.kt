/*
 * Numeric ids that CoreDataSource passes to the locator to pick a database.
 */
package com.talvanix.common.data

enum class CoreDatabase(val id: Int) {
    Settings(1),
    State(2),
    EmbeddedFrontend(100),
}
