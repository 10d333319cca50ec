/*
 * Keeps pending report events in one private app file, lqgDataReportLog, with each entry followed
 * by "###". appendLog adds an entry, and readLog returns the whole file and then empties it. Both
 * methods are synchronized on this object, so no append can land between the read and the clear
 * and be lost.
 */
package com.brivono.palm.datareport

import android.content.Context

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

object DataReportSaveUtil {
    /**
     * Opening in MODE_PRIVATE already truncates the file. A failure to open is only logged and
     * leaves the file as it was, so its entries would be read again next time.
     */
    private fun clearLog(context: Context) {
        val outputStreamWriter: OutputStreamWriter
        try {
            // MODE_PRIVATE truncates, so the file is left empty.
            outputStreamWriter = OutputStreamWriter(
                context.openFileOutput("lqgDataReportLog", Context.MODE_PRIVATE)
            )
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }
        try {
            outputStreamWriter.write("")
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                outputStreamWriter.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    @Synchronized
    fun readLog(context: Context): String {
        var content = StringBuilder()
        var bufferedReader: BufferedReader? = null
        try {
            bufferedReader = BufferedReader(
                InputStreamReader(context.openFileInput("lqgDataReportLog"))
            )
            var line = bufferedReader.readLine()
            while (line != null) {
                // readLine drops line breaks, so lines are joined with nothing between them.
                // Stored entries are single-line JSON arrays, which this does not affect.
                content.append(line)
                line = bufferedReader.readLine()
            }
        } catch (ignored: IOException) {
            // a missing or unreadable log yields what was read so far
        } finally {
            try {
                bufferedReader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        clearLog(context)
        return content.toString()
    }

    @Synchronized
    fun appendLog(context: Context?, str: String?) {
        // With no context the entry is dropped. Otherwise the application context opens the file
        // in MODE_APPEND, which creates it when absent.
        if (context == null) return
        val outputStreamWriter: OutputStreamWriter
        try {
            outputStreamWriter = OutputStreamWriter(
                context.applicationContext
                    .openFileOutput("lqgDataReportLog", Context.MODE_APPEND)
            )
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }
        try {
            outputStreamWriter.write(str)
            outputStreamWriter.write("###")
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                outputStreamWriter.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
