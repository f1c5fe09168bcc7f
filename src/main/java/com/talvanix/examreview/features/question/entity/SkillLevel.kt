/*
 * Defines skill levels with a database code, an API code and an explicit rank.
 */
package com.talvanix.examreview.features.question.entity

import com.talvanix.common.data.entity.DbEnum

enum class SkillLevel(override val dbValue: String, val apiValue: String, val sortOrder: Int) : DbEnum
{
    // Ranking follows sortOrder rather than declaration order, so CpaRemember (0) comes before
    // CpaApplication (1) and the CMA levels start at 10.
    CpaApplication("APPLICATION", "APPLICATION", 1),
    CpaRemember("REMEMBER", "REMEMBER", 0),
    CmaLevelA("LEVEL_A", "LevelA", 10),
    CmaLevelB("LEVEL_B", "LevelB", 11),
    CmaLevelC("LEVEL_C", "LevelC", 12);

    companion object {
        val instanceByDbValue = values().associateBy { it.dbValue }
    }
}
