/*
 * Posts push notifications on a single channel. Each call makes sure the channel exists on Android
 * 8 and later and takes a fresh id from a process-wide counter. That id serves as both the
 * notification id and the PendingIntent request code, so notifications never replace each other
 * and each keeps its own intent.
 */
package com.brivono.palm.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.brivono.palm.R
import java.util.concurrent.atomic.AtomicInteger

object NotificationUtil {
    private const val CHANNEL_ID = "push"
    /**
     * The counter starts at 0 and incrementAndGet is used, so the first id is 1. Being atomic, it
     * gives concurrent calls distinct ids.
     */
    private val nextId = AtomicInteger()

    /**
     * Posts a notification that opens intent when tapped. Each call posts a new notification.
     */
    @JvmStatic
    fun showNotification(context: Context, title: String?, desc: String?, intent: Intent) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists changes no more than its name, so running
            // this on every call leaves the existing channel in place.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "消息通知", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val id = nextId.incrementAndGet()
        // FLAG_IMMUTABLE exists only from API 23. Android 12 and later require every PendingIntent
        // to state its mutability.
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = flags or PendingIntent.FLAG_IMMUTABLE
        }
        // The distinct request code keeps PendingIntents with equal intents apart. Otherwise
        // FLAG_UPDATE_CURRENT would overwrite the extras of an earlier one.
        val pendingIntent = PendingIntent.getActivity(context, id, intent, flags)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(desc)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
