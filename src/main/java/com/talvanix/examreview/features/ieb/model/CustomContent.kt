/*
 * Shared contract for ebook content rows that expose an integer id.
 */
package com.talvanix.examreview.features.ieb.model

interface CustomContent {
    val id: Int
}
