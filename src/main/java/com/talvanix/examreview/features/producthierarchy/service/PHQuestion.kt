/*
 * Holds one question of a product hierarchy with its answer options, and resolves its module and
 * that module's variant name lazily through the hierarchy it carries.
 */
package com.talvanix.examreview.features.producthierarchy.service

import com.talvanix.examreview.features.producthierarchy.ProductHierarchy
import com.talvanix.examreview.features.question.entity.QuestionType
import com.talvanix.examreview.features.question.entity.SkillLevel

data class PHQuestion(
    val ph: ProductHierarchy,
    val id: Int,
    val moduleId: Int,
    val ebookPageNumber: Int?,
    val correctOptionIndex: Int,
    val body: String,
    val hint: String,
    val optionsHeader: String?,
    val options: List<Option> = emptyList(),
    val preassessmentOrder: Int,
    val skillLevel: SkillLevel?,
    val los: String?,
    val cso: String?,
    val questionNumber: Int,
    val type: QuestionType
) {

    data class Option(
        val id: Int,
        val questionId: Int,
        val optionIndex: Int,
        val text: String,
        val explanation: String
    ) {
        /**
         * Combines all five fields by repeated multiply-by-31, so options that are equal by value
         * hash alike.
         */
        override fun hashCode() =
            (((((id * 31) + questionId) * 31 + optionIndex) * 31) + text.hashCode()) * 31 + explanation.hashCode()
    }

    /**
     * Looked up through ph only on first read, then cached for this question's lifetime.
     */
    val module: PHModule by lazy { ph.getModuleById(moduleId) }
    val variantName by lazy { module.variantName }

    // Questions are hashed by id only; equality still compares all fields
    override fun hashCode() = id

    companion object
}
