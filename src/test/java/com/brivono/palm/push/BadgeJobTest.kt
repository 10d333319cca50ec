/*
 * Tests the daily badge job. JobUtil.scheduleBadgeJob puts job 1 into the JobScheduler with a
 * delay that depends on the current hour and on whether a badge was already shown today.
 * BadgeJobService.onStartJob adds to badge_count in SpUtil at most once a day, and only for free
 * users. SpUtil values and the cached user persist across tests, so they are cleared after each
 * one.
 */
package com.brivono.palm.push

import android.app.job.JobScheduler
import android.content.Context
import com.brivono.palm.TestServer
import com.brivono.palm.config.UserUtil
import com.brivono.palm.loginAs
import com.brivono.palm.service.BadgeJobService
import com.brivono.palm.util.JobUtil
import com.brivono.palm.util.SpUtil
import com.brivono.palm.waitUntil
import io.reactivex.functions.Consumer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class BadgeJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val scheduler = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    /**
     * One hour in milliseconds.
     */
    private val hour = 3_600_000L

    @After
    fun forgetUser() {
        UserUtil.userData = null
        // SpUtil's store outlives this test's application
        SpUtil.remove("badge_count")
        SpUtil.remove("today_is_show_badge")
    }

    /**
     * Calls onStartJob directly with no job parameters, without going through the scheduler.
     */
    private fun runJob() = Robolectric.buildService(BadgeJobService::class.java).create().get().onStartJob(null)

    @Test
    fun appStartSchedulesTheJobThatBadgesFreeUsersOnceADay() {
        // App.onCreate scheduled it
        assertEquals(BadgeJobService::class.java.name, scheduler.allPendingJobs.single { it.id == 1 }.service.className)
        // Clears stored badge state so scheduling sees no badge shown today.
        forgetUser()
        // not shown today: later today (before 18:00), else tomorrow 14:00 to 18:00
        JobUtil.scheduleBadgeJob(app)
        val job = scheduler.allPendingJobs.single { it.id == 1 }
        val curHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Example: at 10:00 the delay must be 4 to 8 hours, landing between 14:00 and 18:00 today.
        // At 16:00, max(0, −2) gives 0 to 2 hours.
        if (curHour < 18) {
            assertTrue(job.minLatencyMillis in maxOf(0, 18 - curHour - 4) * hour..(18 - curHour) * hour)
        } else {
            // 38 and 42 are 24+14 and 24+18. At 20:00 the delay is 18 to 22 hours, which lands
            // between 14:00 and 18:00 tomorrow.
            assertTrue(job.minLatencyMillis in (38 - curHour) * hour..(42 - curHour) * hour)
        }

        runJob()
        assertEquals(1, SpUtil.getInt("badge_count"))
        SpUtil.putInt("badge_count", 0)
        runJob()
        assertEquals("once a day", 0, SpUtil.getInt("badge_count"))
        // once the badge was shown today, the next job is for tomorrow afternoon
        JobUtil.scheduleBadgeJob(app)
        val next = scheduler.allPendingJobs.single { it.id == 1 }
        // Even before 18:00, a badge already shown today moves the job to tomorrow's window.
        assertTrue(next.minLatencyMillis in (38 - curHour) * hour..(42 - curHour) * hour)
        // shown yesterday: it badges again
        SpUtil.putLong("today_is_show_badge", System.currentTimeMillis() - 24 * hour)
        runJob()
        assertEquals(1, SpUtil.getInt("badge_count"))
    }

    @Test
    fun vipUsersGetNoBadgeJobAndNoBadge() {
        // Starts from a clean state, since the stored values may remain from tests run before this
        // one.
        forgetUser()
        TestServer.setVip(loginAs("13940000001"), true)
        var refreshed = false
        UserUtil.refreshUserData(Consumer { refreshed = true }, null)
        waitUntil { refreshed }
        assertTrue(UserUtil.isVip())
        // Removes the job the app scheduled at startup, so the count below reflects only
        // scheduleBadgeJob.
        scheduler.cancelAll()
        JobUtil.scheduleBadgeJob(app)
        assertEquals(0, scheduler.allPendingJobs.size)
        runJob()
        assertEquals(0, SpUtil.getInt("badge_count"))
    }
}
