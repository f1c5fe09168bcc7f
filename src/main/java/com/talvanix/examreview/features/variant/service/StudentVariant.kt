/*
 * Pairs a selected section or unit with an optional alternative, as the two sealed cases a student
 * variant can take.
 */
package com.talvanix.examreview.features.variant.service

import com.talvanix.examreview.features.producthierarchy.service.PHSection
import com.talvanix.examreview.features.producthierarchy.service.PHUnit

sealed class StudentVariant {
    data class Section(val selected: PHSection, val alternative: PHSection?) : StudentVariant()
    data class Unit(val selected: PHUnit, val alternative: PHUnit?) : StudentVariant()
}
