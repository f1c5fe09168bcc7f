/*
 * Two enum constants distinguishing main course from final review.
 */
package com.talvanix.examreview.features.producthierarchy.service

enum class PHKind {
    MainCourse, FinalReview
}
