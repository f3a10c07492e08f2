/*
 * Robolectric Compose tests that drive the settings tab of MainActivity through its UI and check
 * five things: the level choice, the translation setting, the daily reminder alarm and its
 * notification, email sign-up, and the information section. One MockWebServer stands in for the
 * backend for the whole class, and the app is pointed at it through a system property. Its
 * dispatcher records every request as "METHOD path body" in the shared requests list and answers
 * only the subscribe, me and level paths. Tests read that list afterwards, and they flip the
 * confirmed flag to change what the me call reports. Both live in the companion and outlive each
 * test, so reset() clears them first.
 */
package com.dranevex.paroletta.ui

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dranevex.paroletta.BuildConfig
import com.dranevex.paroletta.Activities
import com.dranevex.paroletta.MainActivity
import com.dranevex.paroletta.ParolettaApp
import com.dranevex.paroletta.R
import com.dranevex.paroletta.postHogEvents
import com.dranevex.paroletta.services.BootReceiver
import com.dranevex.paroletta.services.ReminderReceiver
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsScreenTest {
    /**
     * The empty rule launches nothing itself; the activity comes from the activities rule in
     * settings(), so each test decides when to launch.
     */
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val activities = Activities()
    private val app = ApplicationProvider.getApplicationContext<ParolettaApp>()
    private val model = app.model
    /**
     * Shadows of the system services let the tests read scheduled alarms and posted notifications
     * without any device.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Without this, requests from an earlier test would break the exact-list check on level calls
     * and the requests.last lookup on subscribe calls.
     */
    @Before fun reset() {
        requests.clear()
        confirmed = false
    }

    /**
     * Returns the scenario so tests can reach the live activity for permission results and started
     * intents.
     */
    private fun settings(): ActivityScenario<MainActivity> {
        model.markHowToSeen()
        return activities.launch().also { rule.onNodeWithText("Impostazioni").performClick() }
    }

    /**
     * Scrolls first because on the fixed screen height some settings may sit below the visible
     * area.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Compose onNode fails when more than one node matches, so this assumes the screen has exactly
     * one toggleable node, the reminder switch.
     */
    private fun switch() = rule.onNode(isToggleable()).performScrollTo()

    /**
     * Subscribing first gives the app the token tok1 from the mock's reply. Clicking B1 twice must
     * still yield exactly one level POST and one level_selected event, so choosing the already
     * selected level sends nothing again.
     */
    @Test fun pickingALevelSendsItOnceAndSyncsTheSubscription() {
        runBlocking { model.subscription.subscribe("anna@example.it", "A2") }
        settings()
        click("B1")
        click("B1")
        // The POST is made off the UI thread, so the test polls the recorded list for up to 5
        // seconds before asserting.
        rule.waitUntil(5_000) { requests.any { it.startsWith("POST /api/v1/level/tok1") } }
        assertEquals(listOf("POST /api/v1/level/tok1 {\"level\":\"B1\"}"), requests.filter { "/level/" in it })
        val selected = postHogEvents(app).filter { it["event"]!!.jsonPrimitive.content == "level_selected" }
        assertEquals(1, selected.size)
        assertEquals("B1", selected[0]["properties"]!!.jsonObject["to"]!!.jsonPrimitive.content)
        rule.onNodeWithText("Parola").performClick()
        rule.onNodeWithText("(B1)", substring = true).assertExists()
    }

    /**
     * With B1 chosen, the running game shows no "_____" text. Picking "Sempre" sets gloss to true,
     * and the same game then shows one, without a new game being started.
     */
    @Test fun theTranslationSettingChangesTheRunningGamesBaseline() {
        settings()
        click("B1")
        rule.onNodeWithText("Parola").performClick()
        rule.onAllNodesWithText("_____", substring = true).assertCountEquals(0)
        rule.onNodeWithText("Impostazioni").performClick()
        click("Sempre")
        assertEquals(true, model.settings.settings.gloss)
        rule.onNodeWithText("Parola").performClick()
        rule.onNodeWithText("_____", substring = true).assertExists()
    }

    /**
     * Permission is granted up front so the switch can turn on directly. Turning it on schedules
     * an alarm at 9, picking 7 in the time dialog moves it to 7, and turning it off removes the
     * alarm and the time row.
     */
    @Test fun theReminderSwitchSchedulesChangesAndCancelsTheDailyAlarm() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        settings()
        switch().performClick()
        switch().assertIsOn()
        // The trigger time is turned back into an hour in the JVM's default time zone; 9 is what
        // the switch schedules before any time is picked.
        assertEquals(9, Calendar.getInstance().apply { timeInMillis = alarms.peekNextScheduledAlarm()!!.triggerAtTime }[Calendar.HOUR_OF_DAY])
        click("09:00")
        rule.onNodeWithContentDescription("7 hours").performClick()
        rule.onNodeWithText("Imposta").performClick()
        // Reopening the picker and pressing "Annulla" must leave the 07:00 alarm as it was.
        click("07:00")
        rule.onNodeWithText("Annulla").performClick()
        assertEquals(7, Calendar.getInstance().apply { timeInMillis = alarms.peekNextScheduledAlarm()!!.triggerAtTime }[Calendar.HOUR_OF_DAY])
        switch().performClick()
        assertNull(alarms.peekNextScheduledAlarm())
        rule.onAllNodesWithText("07:00").assertCountEquals(0)
    }

    /**
     * Both the runtime permission and the app's notifications are refused.
     */
    @Test fun withNotificationsRefusedTheReminderIsSavedOffAndTheHintShows() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        notifications.setNotificationsEnabled(false)
        val scenario = settings()
        switch().performClick()
        // Robolectric only records the permission request, so the test answers it itself with
        // PERMISSION_DENIED, using the same request code.
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        rule.onNodeWithText("Notifiche non consentite: abilitale nelle impostazioni di sistema.").assertExists()
        switch().assertIsOff()
        assertEquals(false, model.settings.settings.reminderEnabled)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    /**
     * Both receivers are called directly rather than through AlarmManager or a real boot.
     */
    @Test fun theAlarmPostsTheReminderThatOpensTheAppAndABootSetsItAgain() {
        ReminderReceiver().onReceive(app, Intent(app, ReminderReceiver::class.java))
        val posted = notifications.allNotifications.single()
        assertEquals("daily-reminder", posted.channelId)
        assertEquals(app.getString(R.string.reminder_body), shadowOf(posted).contentText)
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)

        model.setReminder(true, 6, 30)
        // Clearing the list means the alarm read below can only have been set by BootReceiver,
        // from the saved 6:30 reminder.
        alarms.scheduledAlarms.clear()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val again = Calendar.getInstance().apply { timeInMillis = alarms.peekNextScheduledAlarm()!!.triggerAtTime }
        assertEquals(6 to 30, again[Calendar.HOUR_OF_DAY] to again[Calendar.MINUTE])
    }

    /**
     * "anna" has no "@", so the mock answers 422 with the error text the screen must show. A full
     * address then gets the unconfirmed reply, and the screen shows the address, the
     * check-your-email hint and the unsubscribe button.
     */
    @Test fun emailSignUpRefusesABadAddressThenShowsTheSubscriptionUntilConfirmed() {
        settings()
        rule.onNodeWithText("La tua email").performScrollTo().performTextReplacement("anna")
        click("Iscriviti · Sign up")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Indirizzo non valido.").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("anna").performTextReplacement("anna@example.it")
        click("Iscriviti · Sign up")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Iscritto").fetchSemanticsNodes().isNotEmpty() }
        // last with a predicate takes the newest subscribe call, the accepted one after the
        // refused one. Its body shows the default level A2 is sent.
        assertEquals("POST /api/v1/subscribe {\"email\":\"anna@example.it\",\"level\":\"A2\"}", requests.last { "subscribe" in it })
        rule.onNodeWithText("anna@example.it").assertExists()
        rule.onNodeWithText("Controlla la tua email e tocca il pulsante per attivare i promemoria.").assertExists()
        rule.onNodeWithText("Cancella l'iscrizione · Unsubscribe").assertExists()

        // Leaving the tab and opening it again is what makes the screen read /api/v1/me/tok1 again
        // in this test, and that call now reports confirmed true, so the hint must be gone.
        confirmed = true
        rule.onNodeWithText("Statistiche").performClick()
        rule.onNodeWithText("Impostazioni").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Iscritto").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Controlla la tua email e tocca il pulsante per attivare i promemoria.").assertCountEquals(0)
    }

    /**
     * The version line is built from BuildConfig as "name (code)". The site link must start an
     * activity whose data string is the site URL, read from the shadow's next started intent.
     */
    @Test fun informationListsTheSourcesTheSiteAndTheVersion() {
        val scenario = settings()
        rule.onNodeWithText("${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})").performScrollTo()
        click("wordapp.example")
        scenario.onActivity { assertEquals("https://wordapp.example", shadowOf(it).nextStartedActivity.dataString) }
        click("Fonti e licenze")
        rule.onNodeWithText("Paroletta: parole ed esempi scritti dalla redazione").assertExists()
        rule.onNodeWithText("CC BY-SA 4.0").assertExists()
    }

    companion object {
        /**
         * The dispatcher runs on MockWebServer's own threads while tests read and write on the
         * test thread. So the list is synchronized and the flag is volatile.
         */
        private val requests = java.util.Collections.synchronizedList(mutableListOf<String>())
        @Volatile private var confirmed = false
        private val server = MockWebServer()

        @BeforeClass @JvmStatic fun backend() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // The body can be read only once, because readUtf8 consumes the buffer, so it
                    // is kept for both the log and the routing.
                    val body = request.body.readUtf8()
                    // trim drops the trailing space when the body is empty, so a GET is logged as,
                    // for example, "GET /api/v1/me/tok1".
                    requests += "${request.method} ${request.path} $body".trim()
                    return when {
                        // This must come before the general subscribe branch: any subscribe body
                        // without "@" gets 422 with the error text the sign-up test waits for.
                        request.path == "/api/v1/subscribe" && "@" !in body ->
                            MockResponse().setResponseCode(422).setBody("""{"error":"Indirizzo non valido."}""")
                        request.path == "/api/v1/subscribe" ->
                            MockResponse().setBody("""{"url":"/p/tok1","level":"A2","isNew":true,"confirmed":false,"sid":"s1"}""")
                        request.path == "/api/v1/me/tok1" ->
                            MockResponse().setBody("""{"level":"A2","email":"anna@example.it","confirmed":$confirmed,"sid":"s1"}""")
                        request.path!!.startsWith("/api/v1/level/") -> MockResponse().setBody("{}")
                        else -> MockResponse().setResponseCode(404)
                    }
                }
            }
            // The trailing slash is trimmed so the app's base URL and its paths join with a single
            // slash.
            System.setProperty("paroletta.server", server.url("/").toString().trimEnd('/'))
        }

        @AfterClass @JvmStatic fun stop() = server.shutdown()
    }
}
