package com.dranevex.paroletta.services

/** Schedules the daily reminder through an [AlarmClient]. */
class NotificationScheduler(private val client: AlarmClient) {
    /** Sets the daily alarm; false, with nothing set, when the app can't post notifications. */
    fun scheduleDaily(hour: Int, minute: Int): Boolean {
        if (!client.canNotify()) return false
        client.setDailyAlarm(hour, minute)
        return true
    }

    fun cancel() = client.cancelAlarm()
}
