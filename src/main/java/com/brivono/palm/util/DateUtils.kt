/*
 * Turns durations, clock values and timestamps into Chinese-labelled text, and parses date
 * strings, using SimpleDateFormat, Calendar and integer arithmetic. formatRelativeTime picks among
 * formatTime, the weekNames table and the pattern formatters, and isToday delegates to isSameDay.
 * formatDateTime, formatDate and parseDateTime each build a fresh formatter and store it in the
 * shared dateFormat field before using it. Timestamps are epoch milliseconds read in the default
 * time zone; the duration helpers take seconds, except formatDuration, which takes milliseconds.
 */
package com.brivono.palm.util

import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {
    private var dateFormat: SimpleDateFormat? = null
    const val DEFAULT_FORMAT = "yyyy-MM-dd HH:mm"

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so entry 0 is Sunday and entry 6 is Saturday.
     */
    var weekNames = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")

    /**
     * Hours appear only when nonzero, while minutes and seconds are zero-padded, so 3725000 ms
     * gives "1:02:05" and 65000 gives "01:05".
     */
    fun formatDuration(time: Long): String {

        val h = (time / 3600000).toInt()
        val m = (time % 3600000 / (60 * 1000)).toInt()
        val s = (time / 1000).toInt() % 60
        val sb = StringBuilder()
        if (h > 0) sb.append(h).append(":")
        if (m < 10) sb.append("0")
        sb.append(m)
        sb.append(":")
        if (s < 10) sb.append("0")
        sb.append(s)

        return sb.toString()
    }

    /**
     * Treats time as seconds after the epoch in UTC and formats it as a time of day, so 3900 gives
     * "01小时05分钟" and 125 gives "02分钟", with leftover seconds dropped.
     */
    fun formatMinutes(time: Long): String {
        var str = "mm分钟"
        if (time >= 60 * 60) {
            str = "HH小时mm分钟"
        }
        val sdf = SimpleDateFormat(str)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(time * 1000))
    }

    /**
     * With showHours every field has two digits (3725 gives "01:02:05"). Otherwise leading zero
     * fields are left out, so 65 gives "01:05" and 7, being under ten seconds, gives the bare "7".
     */
    fun formatClock(seconds: Int, showHours: Boolean): String {
        val sec = seconds % 60
        val totalMinutes = seconds / 60
        val minutes = totalMinutes % 60
        val hours = totalMinutes / 60

        val sb = StringBuilder()
        if (showHours) {
            sb.append(DecimalFormat("00").format(hours.toLong())).append(":")
                    .append(DecimalFormat("00").format(minutes.toLong())).append(":")
                    .append(DecimalFormat("00").format(sec.toLong())).toString()
        } else {
            if (hours == 0 && minutes == 0 && sec < 10) {
                return "" + sec
            }
            if (hours > 0) {
                sb.apply { append(DecimalFormat("00").format(hours.toLong())); append(":") }
            }
            if (hours > 0 || minutes > 0) {
                sb.apply { append(DecimalFormat("00").format(minutes.toLong())); append(":") }
            }
            sb.append(DecimalFormat("00").format(sec.toLong()))
        }
        return sb.toString()

    }

    /**
     * Rounds seconds up to whole minutes: 61 gives "2分钟" and 60 gives "1分钟".
     */
    fun formatMinutesText(duration: Long): String {
        return Math.ceil(duration.toDouble() / 60.0f).toInt().toString() + "分钟"
    }


    /**
     * duration--秒数
     */
    fun formatDurationFull(duration: Int): String {
        // Zero parts are skipped, so 3725 yields "1小时2分钟5秒", 3600 yields "1小时" and 0 yields an
        // empty string.
        val sec = duration % 60
        val totalMinute = duration / 60
        val minute = totalMinute % 60
        val hour = totalMinute / 60
        val sb = StringBuilder()
        if (hour > 0) sb.apply { append(hour);append("小时") }
        if (minute > 0) sb.apply { append(minute);append("分钟") }
        if (sec > 0) sb.apply { append(sec);append("秒") }
        return sb.toString()
    }

    /**
     * duration--秒数
     */
    fun formatHoursMinutes(duration: Int): String {
        // Seconds are discarded, so any duration under 60 returns an empty string; 3725 returns
        // "1小时2分钟".
        val totalMinute = duration / 60
        val minute = totalMinute % 60
        val hour = totalMinute / 60
        val sb = StringBuilder()
        if (hour > 0) sb.apply { append(hour);append("小时") }
        if (minute > 0) sb.apply { append(minute);append("分钟") }
        return sb.toString()
    }

    /**
     * 返回 分:秒
     */
    fun formatMinuteSecond(duration: Int): String {
        // Minutes are not folded into hours, so 3725 gives "62:05".
        val sec = duration % 60
        val totalMinute = duration / 60
        return DecimalFormat("00").format(totalMinute.toLong()) + ":" + DecimalFormat("00").format(sec.toLong())
    }

    fun formatDateTime(time: Long): String {
        val date = Date(time)
        dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return dateFormat!!.format(date)
    }

    fun formatDate(time: Long, format: String): String {
        val date = Date(time)
        dateFormat = SimpleDateFormat(format)
        return dateFormat!!.format(date)
    }

    fun getWeekdayName(dateTime: String): String {

        val cal = Calendar.getInstance()

        if (dateTime == "") {
            cal.time = Date(System.currentTimeMillis())
        } else {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            var d: Date? = null
            try {
                d = sdf.parse(dateTime)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            if (d != null) {
                cal.time = Date(d.time)
            }
        }

        return weekNames[cal.get(Calendar.DAY_OF_WEEK) - 1]
    }

    fun formatTime(time: Long): String {
        return SimpleDateFormat("HH:mm").format(Date(time))
    }

    fun parseDateTime(dateTime: String?): Long {
        dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Starts as the current time, so if parsing throws, the method returns now instead of
        // failing.
        var date = Date()
        try {
            date = dateFormat!!.parse(dateTime)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return date.time
    }

    // 时间格式化
    fun formatRelativeTime(time: Long): String {
        val cNow = Calendar.getInstance()
        val cTime = Calendar.getInstance()
        cTime.timeInMillis = time

        return if (cNow.get(Calendar.YEAR) == cTime.get(Calendar.YEAR)) {
            if (cNow.get(Calendar.MONTH) == cTime.get(Calendar.MONTH)) {
                // The day difference is computed only within one year and month, so yesterday in
                // the previous month gets the month-day form. A future day gives a negative
                // difference, which also lands in else.
                when (cNow.get(Calendar.DAY_OF_MONTH) - cTime.get(Calendar.DAY_OF_MONTH)) {
                    0 -> formatTime(time)
                    1 -> "昨天 " + formatTime(time)
                    // A time two to six days back in the same WEEK_OF_MONTH shows the weekday
                    // name; for example, with now Thursday the 15th, a time on Tuesday the 13th
                    // gives "星期二 14:30". A Sunday in that range still gets the month-day form.
                    2, 3, 4, 5, 6 -> if (cTime.get(Calendar.WEEK_OF_MONTH) == cNow.get(Calendar.WEEK_OF_MONTH)) {
                        if (cTime.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) formatWithPattern(time, "M月d日 HH:mm") else weekNames[cTime.get(Calendar.DAY_OF_WEEK) - 1] + " " + formatTime(
                                time
                        )
                    } else {
                        formatWithPattern(time, "M月d日 HH:mm")
                    }
                    else -> formatWithPattern(time, "M月d日 HH:mm")
                }
            } else {
                formatWithPattern(time, "M月d日 HH:mm")
            }
        } else {
            formatWithCustomPattern(time, "yyyy年M月d日 HH:mm")
        }
    }

    fun formatWithPattern(time: Long, pattern: String?): String {
        return SimpleDateFormat(pattern).format(Date(time))
    }

    fun formatWithCustomPattern(time: Long, pattern: String?): String {
        return SimpleDateFormat(pattern).format(Date(time))
    }

    /**
     * Both dates are formatted with the same pattern and the strings compared, so the pattern sets
     * the granularity; "yyyy-MM" would mean the same month.
     */
    fun isSameDay(time: Long, format: String?): Boolean {
        val date = Date(time)
        val sdf = SimpleDateFormat(format)
        return sdf.format(date) == sdf.format(Date())
    }

    fun isToday(time: Long): Boolean {
        return isSameDay(time, "yyyy-MM-dd")
    }
}
