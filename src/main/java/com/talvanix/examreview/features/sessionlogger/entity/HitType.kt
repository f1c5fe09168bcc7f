/*
 * Pairs each session hit kind with a numeric database code and an API string.
 */
package com.talvanix.examreview.features.sessionlogger.entity

enum class HitType(val dbValue: Long, val apiValue: String) {
    PageView(0, "PageView"),
    PageVisible(1, "PageVisible"),
    PageHidden(2, "PageHidden"),
    PageActive(3, "PageActive"),
    PageAlive(4, "PageAlive"),
    ;

    companion object {
        private val instanceByDbValue = entries.associateBy { it.dbValue }

        /**
         * Looks codes up in the map built once from all entries, so a code outside 0 to 4, such as
         * 5, gives null.
         */
        fun fromDbValue(value: Long): HitType? {
            return instanceByDbValue[value]
        }
    }
}
