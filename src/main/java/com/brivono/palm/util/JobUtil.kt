/*
 * Schedules BadgeJobService through JobScheduler after a randomised whole-hour delay, and
 * schedules nothing for VIP users.
 */
package com.brivono.palm.util

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.brivono.palm.config.UserUtil
import com.brivono.palm.service.BadgeJobService
import java.util.Calendar
import kotlin.random.Random
import kotlin.random.nextInt

object JobUtil {
    fun scheduleBadgeJob(context: Context) {
        if (UserUtil.isVip()) return
        val now = Calendar.getInstance()
        //当前时间
        val curHour = now.get(Calendar.HOUR_OF_DAY)
        var nextHour = 0
        // The same-day branch runs before 18:00 if the stored "today_is_show_badge" time is not
        // today. Otherwise the delay reaches the next day's 14:00 plus 0 to 4 hours, for example
        // 18 to 22 hours at 20:00.
        nextHour = if (curHour < 18 && !DateUtils.isToday(
                SpUtil.getLong(
                    "today_is_show_badge"
                )
            )
        ) {
            // 今日可执行，18点前随机提前0~4小时
            val leftHour = 18 - curHour
            // At 10:00 this gives 8 minus 0 to 4 hours, landing between 14:00 and 18:00. At 15:00
            // it gives 3 minus 0 to 3 hours.
            leftHour - Random.nextInt(
                0..(if (leftHour > 4) 4 else leftHour)
            )
        } else {
            // 次日14点后随机0~4小时
            24 - curHour + 14 + Random.nextInt(
                0..4
            )
        }
        // The Int product is at most 42*3600 before the Long multiplication, so it cannot
        // overflow.
        val delayMillis = nextHour * 60 * 60 * 1000.toLong()
        val jobInfo = JobInfo.Builder(
            1,
            ComponentName(
                context.packageName,
                BadgeJobService::class.java.name
            )
        )
            .setMinimumLatency(delayMillis)
            .build()
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // Cancelling job id 1 first leaves at most one pending badge job.
        scheduler.cancel(1)
        scheduler.schedule(jobInfo)
    }
}
