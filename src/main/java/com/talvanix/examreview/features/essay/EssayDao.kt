/*
 * Maps rows of the "essay" table in the essays content database to EssayRow objects through
 * AbstractContentDao.
 */
package com.talvanix.examreview.features.essay

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.essay.entity.EssayType
import com.talvanix.examreview.features.essay.model.EssayRow

class EssayDao (
    dbManager: LegacyDatabaseManager
) : AbstractContentDao<EssayRow>(dbManager, ContentDatabase.ESSAYS.filename, "essay") {

    /**
     * Every column is required. A missing column or a null value fails a !! check with an
     * exception. The type text must equal a dbValue exactly, so "homework" becomes Homework and
     * anything else throws.
     */
    override fun getFromRow (row: LegacyDatabaseManager.RecordSet.Row) = EssayRow (
        id = row.valuesByColumn["id"]!!.getInteger()!!.toInt(),
        moduleId = row.valuesByColumn["module_id"]!!.getInteger()!!.toInt(),
        essayNumber = row.valuesByColumn["essay_number"]!!.getInteger()!!.toInt(),
        type = EssayType.instanceByDbValue[ row.valuesByColumn["type"]!!.getText()!! ]!!
    )

}
