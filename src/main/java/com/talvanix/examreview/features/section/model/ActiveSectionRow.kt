/*
 * Carries the alt id of the section that is currently active.
 */
package com.talvanix.examreview.features.section.model

data class ActiveSectionRow(val sectionAltId: String)
