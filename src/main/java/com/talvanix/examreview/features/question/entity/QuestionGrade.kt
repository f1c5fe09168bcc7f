/*
 * Defines three answer outcomes encoded as the bytes 0, -1 and 1. The encoding is the same for the
 * database, the API and the action store, with one reverse map for each.
 */
package com.talvanix.examreview.features.question.entity

enum class QuestionGrade(val byteDbValue: Byte, val apiValue: Byte, val actionStoreValue: Byte) {
    Unanswered(0.toByte(), 0.toByte(), 0.toByte()),
    Wrong((-1).toByte(), (-1).toByte(), (-1).toByte()),
    Correct(1.toByte(), 1.toByte(), 1.toByte());

    companion object {
        /**
         * The string is parsed as a byte, so "-1" gives Wrong. A non-numeric string throws
         * NumberFormatException, and a byte with no matching grade throws from getValue.
         */
        fun fromApiValue(value: String) = instanceByApiValue.getValue(value.toByte())

        val instanceByByteDbValue = values().associateBy { it.byteDbValue }
        val instanceByApiValue = values().associateBy { it.apiValue }
        val instanceByActionStoreValue = values().associateBy { it.actionStoreValue }
    }
}
