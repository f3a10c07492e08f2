package com.dranevex.paroletta.services

/**
 * Seam for scheduling the daily notification reminder.
 */
interface AlarmClient {
    /**
     * Implementations decide how hour and minute are validated and interpreted.
     */
    fun setDailyAlarm(hour: Int, minute: Int)

    fun cancelAlarm()

    fun canNotify(): Boolean
}
