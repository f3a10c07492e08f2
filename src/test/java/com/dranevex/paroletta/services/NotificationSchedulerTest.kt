/*
 * Checks that NotificationScheduler, working through AndroidAlarmClient, sets no alarm while the
 * app's notifications are disabled. Once they are enabled, it sets an alarm that repeats daily,
 * and cancel removes that alarm. Robolectric's shadows of AlarmManager and NotificationManager let
 * the test switch notifications on and off and read back the next scheduled alarm.
 */
package com.dranevex.paroletta.services

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NotificationSchedulerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val scheduler = NotificationScheduler(AndroidAlarmClient(context))

    @Test fun refusesWhenNotificationsAreOffAndSetsTheDailyAlarmWhenOn() {
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // With notifications off, scheduleDaily reports false and leaves nothing scheduled.
        assertFalse(scheduler.scheduleDaily(9, 0))
        assertNull(alarms.peekNextScheduledAlarm())

        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        assertTrue(scheduler.scheduleDaily(9, 0))
        // The alarm repeats every AlarmManager.INTERVAL_DAY, one day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm()!!.interval)
        scheduler.cancel()
        // cancel leaves no scheduled alarm behind.
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
