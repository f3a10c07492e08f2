package com.dranevex.paroletta.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.serialization.decodeFromString

/**
 * Re-arms the daily alarm after a reboot clears it. Reads the reminder time
 * from the persisted settings blob directly.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, so only a boot re-arms the alarm.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val raw = PreferencesStateStore(context).loadRaw(StateKey.settings) ?: return
        // Missing or undecodable settings leave the alarm unscheduled without error.
        val settings = try {
            stateJson.decodeFromString<Settings>(raw)
        } catch (_: Exception) {
            return
        }
        // A null reminderEnabled counts as disabled.
        if (settings.reminderEnabled != true) return
        // An unset hour or minute falls back to 9:00.
        NotificationScheduler(AndroidAlarmClient(context))
            .scheduleDaily(
                settings.reminderHour ?: 9,
                settings.reminderMinute ?: 0,
            )
    }
}
