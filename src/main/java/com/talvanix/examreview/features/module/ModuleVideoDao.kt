/*
 * Turns records of the module_video table in the main content database into ModuleVideoRow entries
 * that link a module to a video, each with a description and a menu position.
 */
package com.talvanix.examreview.features.module

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.module.model.ModuleVideoRow

class ModuleVideoDao(dbManager: LegacyDatabaseManager) :
    AbstractContentDao<ModuleVideoRow>(dbManager, ContentDatabase.MAIN.filename, "module_video") {
    /**
     * Every column must exist or !! throws. Only description passes an argument to getText, and
     * the integer values must be non-null.
     */
    override fun getFromRow(row: LegacyDatabaseManager.RecordSet.Row): ModuleVideoRow {
        return ModuleVideoRow(
            moduleId = row.valuesByColumn["module_id"]!!.getInteger()!!.toInt(),
            videoId = row.valuesByColumn["video_id"]!!.getInteger()!!.toInt(),
            description = row.valuesByColumn["description"]!!.getText("")!!,
            menuOrder = row.valuesByColumn["menu_order"]!!.getInteger()!!.toInt()
        )
    }
}
