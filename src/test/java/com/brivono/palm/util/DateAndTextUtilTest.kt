/*
 * Checks the formatting helpers in DateUtils and TextViewUtil against fixed inputs. DateUtils
 * turns second or millisecond counts into clock strings and Chinese duration text, and formats,
 * parses and names dates. TextViewUtil groups digits, converts full-width characters and
 * punctuation to ASCII, splits lists, and applies underline and colour spans to a TextView. Two
 * tests need care: one pins the default time zone, and the span test relies on each helper
 * starting again from the plain text.
 */
package com.brivono.palm.util

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DateAndTextUtilTest {

    @Test
    fun dateUtilsFormatsDurationsDatesAndDays() {
        // formatDuration takes milliseconds. 3_725_000 ms is 3725 s, which is 1 h 2 min 5 s; the
        // hour is not padded, while the minutes and seconds below it are.
        assertEquals("1:02:05", DateUtils.formatDuration(3_725_000))
        assertEquals("01:05", DateUtils.formatDuration(65_000))
        assertEquals("01:02:05", DateUtils.formatClock(3725, true))
        assertEquals("01:05", DateUtils.formatClock(65, false))
        assertEquals("7", DateUtils.formatClock(7, false))
        assertEquals("01:00:00", DateUtils.formatClock(3600, false))
        // The minutes are not folded into hours: 3725 s is 62 min 5 s.
        assertEquals("62:05", DateUtils.formatMinuteSecond(3725))
        // A zero unit is left out: 3605 s is 1 h, 0 min, 5 s, so no minutes part appears. Zero
        // seconds in total gives an empty string.
        assertEquals("1小时5秒", DateUtils.formatDurationFull(3605))
        assertEquals("", DateUtils.formatDurationFull(0))
        // The leftover seconds are dropped: 3719 s is 1 h 1 min 59 s. The next line shows that
        // less than one minute gives an empty string.
        assertEquals("1小时1分钟", DateUtils.formatHoursMinutes(3719))
        assertEquals("", DateUtils.formatHoursMinutes(59))
        // A part minute rounds up, so 61 s gives 2 minutes.
        assertEquals("2分钟", DateUtils.formatMinutesText(61))
        val zone = TimeZone.getDefault()
        // The zone is pinned so the expected text holds on any machine. The finally block puts the
        // old zone back so the change does not leak into later tests. 7500 s is 2 h 5 min.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            assertEquals("02小时05分钟", DateUtils.formatMinutes(7500))
        } finally {
            TimeZone.setDefault(zone)
        }

        // the track list's time: seconds from the server times 1000
        val t = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 07:08:09")!!.time
        assertEquals("2024-03-05 07:08", DateUtils.formatDate(t / 1000 * 1000, "yyyy-MM-dd HH:mm"))
        assertEquals("2024-03-05 07:08:09", DateUtils.formatDateTime(t))
        // Parsing the formatted text gives back the same epoch millis, because t has no
        // millisecond part.
        assertEquals(t, DateUtils.parseDateTime("2024-03-05 07:08:09"))
        // a short or bad date gives now
        assertTrue(Math.abs(DateUtils.parseDateTime("2024") - System.currentTimeMillis()) < 5_000)
        assertTrue(Math.abs(DateUtils.parseDateTime(null) - System.currentTimeMillis()) < 5_000)
        assertEquals("星期二", DateUtils.getWeekdayName("2024-03-05"))
        // An empty date falls back to today. weekNames is indexed from 0, while Calendar numbers
        // Sunday as 1, hence the -1.
        assertEquals(DateUtils.weekNames[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1], DateUtils.getWeekdayName(""))

        val now = System.currentTimeMillis()
        assertTrue(DateUtils.isToday(now))
        // The same moment one day earlier (86_400_000 ms) is not today.
        assertFalse(DateUtils.isToday(now - 86_400_000))
        // A time from today is shown as the time of day only. A time from an earlier year gets the
        // full year, month and day in front of the time.
        assertEquals(DateUtils.formatTime(now), DateUtils.formatRelativeTime(now))
        assertEquals("2020年3月5日 07:08", DateUtils.formatRelativeTime(SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2020-03-05 07:08")!!.time))
    }

    @Test
    fun textViewUtilFormatsNumbersAndPunctuation() {
        // Digits are grouped in threes from the right, and a value with fewer than four digits is
        // left as it is.
        assertEquals("1,234,567", TextViewUtil.formatThousands("1234567"))
        assertEquals("123,456", TextViewUtil.formatThousands("123456"))
        assertEquals("0", TextViewUtil.formatThousands("0"))

        // Full-width letters, digits and punctuation, and the ideographic space U+3000, all map to
        // their ASCII forms.
        assertEquals("A1! b", TextViewUtil.toHalfWidth("Ａ１！\u3000ｂ"))
        // Full-width brackets, colons and parentheses become ASCII, the 『』 pair is removed, and
        // the outer spaces are trimmed. Text made only of these characters becomes empty.
        assertEquals("[a]!:(b)", TextViewUtil.normalizePunctuation("  【a】！：（b）『』 "))
        assertEquals("", TextViewUtil.normalizePunctuation("  『』 "))
        // Empty pieces in the middle are kept and trailing empty pieces are dropped, as with
        // Java's String.split. Input made only of separators gives an empty list.
        assertEquals(listOf("a", "", "b"), TextViewUtil.splitNonEmpty("a,,b,,"))
        assertEquals(emptyList<String>(), TextViewUtil.splitNonEmpty(",,"))

        val tv = TextView(RuntimeEnvironment.getApplication()).apply { text = "Hello world" }
        // Underlines and colours the range [0, 5), which covers "Hello".
        TextViewUtil.setUnderlineWithColor(tv, 0, 5, 0xFFFF0000.toInt())
        var spans = tv.text as Spanned
        assertEquals(1, spans.getSpans(0, 5, UnderlineSpan::class.java).size)
        assertEquals(0xFFFF0000.toInt(), spans.getSpans(0, 5, ForegroundColorSpan::class.java)[0].foregroundColor)
        // each helper restyles from the plain text
        TextViewUtil.setUnderlineFrom(tv, 6)
        spans = tv.text as Spanned
        assertEquals(0, spans.getSpans(0, 5, ForegroundColorSpan::class.java).size)
        val u = spans.getSpans(0, tv.text.length, UnderlineSpan::class.java)
        assertTrue(u.isNotEmpty() && u.all { spans.getSpanStart(it) == 6 && spans.getSpanEnd(it) == 11 })
    }
}
