/*
 * Contract with one method that returns the homepage path as a string.
 */
package com.talvanix.examreview

interface LegacyExamReviewCore {
    fun GetHomepagePath(): String
}
