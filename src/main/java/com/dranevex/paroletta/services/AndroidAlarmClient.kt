/*
 * Schedules and cancels a once-a-day reminder broadcast to ReminderReceiver through AlarmManager,
 * and reports whether notifications are enabled. setDailyAlarm first ensures the "daily-reminder"
 * channel exists, then finds the next occurrence of hour:minute and registers an inexact repeating
 * RTC_WAKEUP alarm. Every call builds its PendingIntent from the same request code and Intent.
 * cancelAlarm therefore matches the alarm that was set, and a repeated setDailyAlarm replaces the
 * earlier alarm rather than adding a second one.
 */
package com.dranevex.paroletta.services

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.dranevex.paroletta.R
import java.util.Calendar

/**
 * The OS scheduling port (AlarmClient) backed by AlarmManager +
 * NotificationManagerCompat. A daily inexact repeating alarm fires near the
 * target time; [ReminderReceiver] receives the broadcast.
 */
class AndroidAlarmClient(private val context: Context) : AlarmClient {

    override fun canNotify(): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    override fun setDailyAlarm(hour: Int, minute: Int) {
        ensureChannel(context)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Calendar starts from the current time in the default time zone and keeps today's date.
        // At 10:30, a request for 9:00 has already passed and moves to tomorrow at 9:00, while
        // 11:00 stays today.
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // If today's slot already passed, start tomorrow.
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1)
        // Because the alarm is inexact, the OS may deliver it somewhat after the computed time and
        // then about every INTERVAL_DAY.
        am.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            cal.timeInMillis,
            AlarmManager.INTERVAL_DAY,
            pendingIntent(context),
        )
    }

    override fun cancelAlarm() {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pendingIntent(context))
    }

    companion object {
        /**
         * Request code 0 together with the fixed receiver Intent is what makes each call resolve
         * to the same PendingIntent.
         */
        private fun pendingIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, ReminderReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        /** Idempotent. */
        fun ensureChannel(context: Context) {
            // The channel ID is fixed text, and its user-visible name comes from a string
            // resource.
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(
                    "daily-reminder",
                    context.getString(R.string.reminder_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
        }
    }
}
