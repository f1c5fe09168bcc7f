/*
 * Lists the content database files as enum constants, each holding the file name its database is
 * stored under, so callers choose a database by constant instead of by string.
 */
package com.talvanix.examreview.data

enum class ContentDatabase(
    val filename: String,
) {
    MAIN(
        filename = "main.db",
    ),
    FLASHCARDS(
        filename = "flashcards.db",
    ),
    MCQS(
        filename = "mcqs.db",
    ),
    SIMS(
        filename = "sims.db",
    ),
    EBOOKS(
        filename = "ebooks.db",
    ),
    AUTHLIT(
        filename = "authlit.db",
    ),
    AICPA(
        filename = "aicpa.db",
    ),
    ESSAYS(
        filename = "essays.db",
    ),
}
