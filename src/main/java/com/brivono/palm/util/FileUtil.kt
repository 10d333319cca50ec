package com.brivono.palm.util

import android.content.Context
import java.io.InputStream

object FileUtil {
    /**
     * Deletes everything under the app's internal and external cache directories, keeping the
     * directories themselves.
     */
    fun clearCache(context: Context) {
        for (dir in listOf(context.cacheDir, context.externalCacheDir)) {
            dir?.listFiles()?.forEach { it.deleteRecursively() }
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    fun readStream(input: InputStream): ByteArray = input.use { it.readBytes() }
}
