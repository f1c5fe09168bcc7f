/*
 * Lists the contexts an answer can be given in. Each context has one string code for the database
 * and another for the action store, and each code maps back to its constant.
 */
package com.talvanix.examreview.features.question.entity

import com.talvanix.common.data.entity.DbEnum

enum class QuestionAnswerContext(
    override val dbValue: String,
    val actionStoreValue: String
) : DbEnum
{
    Normal("NORMAL", "normal"),
    PRS("PRS", "prs");

    companion object {
        /**
         * Both maps are built once, and looking up an unknown code in either one returns null.
         */
        val instanceByActionStoreValue = values().associateBy { it.actionStoreValue }
        val instanceByDbValue = values().associateBy { it.dbValue }
    }
}
