/*
 * Carries one question's fields as an immutable value with value-based equality.
 */
package com.talvanix.examreview.features.question.model

import com.talvanix.examreview.features.question.entity.QuestionType
import com.talvanix.examreview.features.question.entity.SkillLevel

/**
 * Page number, options header, skill level, los and cso may be null; the rest are required.
 */
data class QuestionRow(
    val id: Int,
    val moduleId: Int,
    val ebookPageNumber: Int?,
    val correctOptionIndex: Int,
    val body: String,
    val hint: String,
    val optionsHeader: String?,
    val preassessmentOrder: Int,
    val skillLevel: SkillLevel?,
    val los: String?,
    val cso: String?,
    val questionNumber: Int,
    val type: QuestionType,
)
