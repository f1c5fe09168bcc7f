/*
 * Maps rows of the video table in the main content database to VideoRow objects for the generic
 * content DAO.
 */
package com.talvanix.examreview.features.video

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.video.model.VideoRow

class VideoDao(dbManager: LegacyDatabaseManager) : AbstractContentDao<VideoRow>(dbManager, ContentDatabase.MAIN.filename, "video") {
    override fun getFromRow(row: LegacyDatabaseManager.RecordSet.Row): VideoRow {
        // Each column read uses !!, so a missing column or a null value fails with
        // NullPointerException rather than yielding a default.
        val id = row.valuesByColumn["id"]!!.getInteger()!!.toInt()
        val videoNumber = row.valuesByColumn["video_number"]!!.getInteger()!!.toInt()
        val jwt = row.valuesByColumn["jwt"]!!.getText()!!
        val title = row.valuesByColumn["title"]!!.getText()!!
        val durationSecs = row.valuesByColumn["duration_secs"]!!.getReal()!!
        return VideoRow(id, videoNumber, jwt, title, durationSecs)
    }
}
