/*
 * Provides text helpers for display: converting full-width characters, grouping digits with
 * commas, normalizing punctuation and outer whitespace, splitting comma lists, and styling ranges
 * of a TextView. Each span setter rebuilds a SpannableString from the view's current plain text.
 * As a result, spans added by an earlier call are dropped, and combined styles need the combined
 * setters. Ranges are [start, end) and must lie within the text length, or setSpan throws.
 */
package com.brivono.palm.util

import android.graphics.Paint
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.widget.TextView
import java.util.Arrays
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.text.Regex

object TextViewUtil {

    fun toHalfWidth(input: String): String {
        val c: CharArray = input.toCharArray()
        for (i in c.indices) {
            // Character code 12288 becomes a plain space (32).
            if (c[i].code == 12288) {
                c[i] = 32.toChar()
                continue
            }
            // Codes 65281 to 65374 move down by 65248, so 65281 becomes 33 '!' and 65313 becomes
            // 65 'A'; all other characters are unchanged.
            if (c[i].code > 65280 && c[i].code < 65375) {
                c[i] = (c[i].code - 65248).toChar()
            }
        }
        return String(c)
    }

    /**
     * 格式化 千位符
     */
    fun formatThousands(str: String): String {
        // Reversing the string makes the groups of three count from the last digit.
        val s = StringBuilder(str).reverse().toString()
        if (s == "0") {
            return s
        }
        val strBuilder = StringBuilder()
        var i = 0
        while (i < s.length) {
            // Example: "123456" reversed is "654321", which yields "654,", then "321,", then an
            // empty tail. The trailing comma is then removed, and reversing gives "123,456".
            if ((i + 1) * 3 <= s.length) {
                //每次截取三位字符串
                strBuilder.append(s.substring(i * 3, (i + 1) * 3)).append(",")
                i++
            } else {
                //截取最后的字符串，小于等于三个
                strBuilder.append(s.substring(i * 3, s.length))
                break
            }
        }

        //去掉最后一个","
        var result = StringBuilder(strBuilder.toString())
        // A trailing comma appears only when the length is a multiple of three.
        if (result.endsWith(",")) {
            result = StringBuilder(result.substring(0, result.length - 1))
        }

        //将字符串反转 得到要的字符串
        result = StringBuilder(result.toString()).reverse()
        return result.toString()
    }

    fun clearPaintFlags(tv: TextView) {
        // Setting the flags to 0 clears every paint flag at once, including underline,
        // strike-through and anti-alias.
        tv.paint.flags = 0
    }

    fun normalizePunctuation(str: String): String {
        var text: String = str
        // 替换全角符号为半角
        text = Regex("【").replace(text, "[")
        text = Regex("】").replace(text, "]")
        text = Regex("！").replace(text, "!")
        text = Regex("：").replace(text, ":")
        text = Regex("（").replace(text, "(")
        text = Regex("）").replace(text, ")")
        // 过滤掉类似 『』 这种特殊符号
        val p: Pattern = Pattern.compile("[『』]")
        val m: Matcher = p.matcher(text)
        text = m.replaceAll("")

        /** 去除首尾空白  */
        var start = 0
        // start skips leading characters at or below ' ', including spaces and control characters,
        // and then end moves back over trailing ones. Example: "\t a:b \n" gives "a:b", and empty
        // or all-blank input gives "".
        var end: Int = text.length - 1

        var startFound = false
        while (start <= end) {
            val index = if (startFound) end else start
            val match: Boolean = text[index] <= ' '
            if (!startFound) {
                if (!match) startFound = true else start += 1
            } else {
                if (!match) break else end -= 1
            }
        }

        return text.subSequence(start, end + 1).toString()
    }

    /**
     * Underlines and colors the range [start, end) together.
     */
    fun setUnderlineWithColor(tv: TextView, start: Int, end: Int, color: Int) {
        val htmlStr = tv.text.toString()
        val spannableString = SpannableString(htmlStr)
        val underLineSpan = UnderlineSpan()
        spannableString.setSpan(underLineSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = spannableString
    }

    fun setBold(tv: TextView, start: Int, end: Int) {
        val htmlStr = tv.text.toString()
        val spannableString = SpannableString(htmlStr)
        val bolderSpan = StyleSpan(Typeface.BOLD)
        spannableString.setSpan(bolderSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = spannableString
    }

    fun setColor(tv: TextView, start: Int, end: Int, color: Int) {
        val htmlStr = tv.text.toString()
        val spannableString = SpannableString(htmlStr)
        spannableString.setSpan(ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = spannableString
    }

    /**
     * The one-argument AbsoluteSizeSpan reads the value as pixels.
     */
    fun setAbsoluteSize(tv: TextView, start: Int, end: Int, dip: Int) {
        val htmlStr = tv.text.toString()
        val spannableString = SpannableString(htmlStr)
        spannableString.setSpan(AbsoluteSizeSpan(dip), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = spannableString
    }

    fun setBoldAbsoluteSize(tv: TextView, start: Int, end: Int, dip: Int) {
        val htmlStr = tv.text.toString()
        val spannableString = SpannableString(htmlStr)
        // Passing false as the second argument also means the size is read in pixels.
        spannableString.setSpan(AbsoluteSizeSpan(dip, false), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val bolderSpan = StyleSpan(Typeface.BOLD)
        spannableString.setSpan(bolderSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = spannableString
    }

    fun setSizeAndColor(tv: TextView, start: Int, end: Int, dip: Int, color: Int) {
        val htmlStr = tv.text.toString()
        val spannableString = SpannableString(htmlStr)
        spannableString.setSpan(AbsoluteSizeSpan(dip, false), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = spannableString
    }

    fun setUnderline(tv: TextView) {
        // Underlines the whole text from index 0.
        setUnderlineFrom(tv, 0)
    }

    fun setUnderlineFrom(tv: TextView, start: Int) {
        // With text present, a span underlines from start to the end of the text. Otherwise the
        // paint flags are replaced by the underline flag alone.
        if (tv.text != null) {
            val htmlStr = tv.text.toString()
            val spannableString = SpannableString(htmlStr)
            val underLineSpan = UnderlineSpan()
            spannableString.setSpan(underLineSpan, start, htmlStr.length, 0)
            tv.text = spannableString
            spannableString.setSpan(UnderlineSpan(), start, htmlStr.length, 0)
        } else {
            val paint: TextPaint = tv.paint
            paint.flags = Paint.UNDERLINE_TEXT_FLAG
        }
    }

    fun splitNonEmpty(text: String): List<String> {
        // A limit of 0 keeps every piece, including empty ones. Example: "a,,b,," splits into a,
        // "", b, "", "", which is trimmed to a, "", b. Empty input gives an empty list.
        val strings = Regex(",").split(text, 0)
        val lastNonEmpty = strings.indexOfLast { it.isNotEmpty() }
        val parts = if (lastNonEmpty == -1) {
            emptyList()
        } else {
            strings.take(lastNonEmpty + 1)
        }.toTypedArray()
        // Arrays.asList returns a fixed-size list backed by the array.
        return Arrays.asList(*parts)
    }
}
