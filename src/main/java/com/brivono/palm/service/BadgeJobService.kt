/*
 * Runs as a scheduled job that, for non-VIP users, sets the app badge to 1 at most once per day as
 * judged by DateUtils.isToday, storing the show time under "today_is_show_badge"; returning false
 * marks the work finished.
 */
package com.brivono.palm.service

import android.app.job.JobParameters
import android.app.job.JobService
import com.brivono.palm.config.UserUtil
import com.brivono.palm.util.BadgeUtils
import com.brivono.palm.util.DateUtils
import com.brivono.palm.util.SpUtil

class BadgeJobService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        if (!UserUtil.isVip()) {
            // 当天未显示过角标时才显示
            if (!DateUtils.isToday(SpUtil.getLong("today_is_show_badge"))) {
                BadgeUtils.updateBadge(1, this)
                SpUtil.putLong("today_is_show_badge", System.currentTimeMillis())
            }
        }
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }
}
