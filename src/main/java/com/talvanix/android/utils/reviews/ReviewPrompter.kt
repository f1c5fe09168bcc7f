/*
 * Decides when to show the Google Play in-app review flow. It keeps a launch count, an event
 * count, the install time and a stop flag in shared preferences through Utils. Callers record
 * launches with trackAppLaunch and notable actions with incrementEvent. showIfMeetsConditions then
 * compares those counters, and the days since install, against ReviewPromptSettings. Only when all
 * three thresholds are met does it request and launch the review flow, and once that flow
 * completes the stop flag ends every later check.
 */
package com.talvanix.android.utils.reviews

import android.app.Activity
import android.content.Context

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task

import java.util.concurrent.TimeUnit

class ReviewPrompter(
    private val mContext: Context,
    private val settings: ReviewPromptSettings,
) {
    val manager: ReviewManager = ReviewManagerFactory.create(mContext)

    fun trackAppLaunch() {
        var launchCount = Utils.getIntSystemValue(LAUNCH_COUNT, mContext)
        launchCount++
        Utils.setIntSystemValue(LAUNCH_COUNT, launchCount, mContext)
        // The first counted launch is taken as the install time; setInstallDate keeps any date
        // already stored.
        if (launchCount == 1) {
            setInstallDate()
        }
    }

    fun showIfMeetsConditions(caller: Activity) {
        val stopTrack = Utils.getBooleanSystemValue(STOP_TRACK, mContext)
        if (stopTrack) return
        if (checkIfMeetsCondition()) showRatePromptDialog(caller)
    }

    /**
     * Because && short-circuits, isOverInstallDays, which may record the install date, runs only
     * after the launch threshold passes.
     */
    private fun checkIfMeetsCondition(): Boolean =
        isOverLaunchTimes() &&
            isOverInstallDays() &&
            isOverEventCounts()

    /**
     * The stop flag is set only when the review info request succeeds, so a failed request leaves
     * tracking on and a later call can try again.
     */
    private fun showRatePromptDialog(caller: Activity) {
        val request: Task<ReviewInfo> = manager.requestReviewFlow()
        request.addOnCompleteListener { request: Task<ReviewInfo> ->
            if (request.isSuccessful) {
                val reviewInfo: ReviewInfo = request.result
                val flow: Task<Void?> = manager.launchReviewFlow(caller, reviewInfo)
                // Set once the flow completes, with no check of its outcome.
                flow.addOnCompleteListener { Utils.setBooleanSystemValue(STOP_TRACK, true, mContext) }
            }
        }
    }

    private fun setInstallDate() {
        val date = Utils.getLongSystemValue(INSTALL_DATE, mContext)
        // 0L is the getter's default, meaning no date has been stored yet.
        if (date == 0L) {
            Utils.setLongSystemValue(INSTALL_DATE, System.currentTimeMillis(), mContext)
        }
    }

    private fun isOverLaunchTimes(): Boolean {
        val launchTime = Utils.getIntSystemValue(LAUNCH_COUNT, mContext)
        return launchTime >= settings.launchTimes
    }

    private fun isOverInstallDays(): Boolean {
        val firstLaunch = Utils.getLongSystemValue(INSTALL_DATE, mContext)
        // With no stored date, it records now and reports false, so the day count starts from this
        // check.
        if (firstLaunch == 0L) {
            setInstallDate()
        } else {
            // diff > 0 rejects a clock earlier than the stored time. toDays truncates: with
            // installDays 3, 80 hours gives 3 days and passes, while 70 hours gives 2 and fails.
            val diff = System.currentTimeMillis() - firstLaunch
            val days = TimeUnit.MILLISECONDS.toDays(diff)
            return (diff > 0L && days >= settings.installDays)
        }
        return false
    }

    private fun isOverEventCounts(): Boolean {
        val eventCount = Utils.getIntSystemValue(EVENT_COUNT, mContext)
        return eventCount >= settings.eventsTimes
    }

    /**
     * Each call adds one to the persisted count that isOverEventCounts compares with eventsTimes.
     */
    fun incrementEvent() {
        var eventCount = Utils.getIntSystemValue(EVENT_COUNT, mContext)
        eventCount++
        Utils.setIntSystemValue(EVENT_COUNT, eventCount, mContext)
    }

    /**
     * These preference keys hold the persisted state; renaming one leaves the value stored under
     * the old key unread.
     */
    companion object {
        private const val LAUNCH_COUNT: String = "REVIEWPROMPTER_LAUNCHCOUNT"
        private const val EVENT_COUNT: String = "REVIEWPROMPTER_EVENTCOUNT"
        private const val INSTALL_DATE: String = "REVIEWPROMPTER_INSTALLDATE"
        private const val STOP_TRACK: String = "REVIEWPROMPTER_STOPTRACK"
    }
}
