/*
 * Exposes the XFDF annotations parser through the exam-review core, layered on LegacyCore.
 */
package com.talvanix.examreview.legacy

import com.talvanix.common.legacy.LegacyCore

interface LegacyExamReviewCore : LegacyCore {
    val xfdfParser: LegacyXFDFAnnotationsParser
}
