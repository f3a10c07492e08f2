/*
 * Tests VocabolarioViewModel and its screen on the real VocabolarioService against a MockWebServer
 * that scores what it is sent. The mock deals 60 cards, w0 to w59, and treats indices below 45 as
 * real. A scoring request with more than five "vera" answers on invented cards is invalid;
 * otherwise the estimate is 100 words per real card called vera, and that number is remembered as
 * the claim. The companion's deals and claim are shared by all tests and reset before each one.
 * Analytics calls are captured in the events list so their names and properties can be checked.
 */
package com.dranevex.paroletta.viewmodels

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dranevex.paroletta.Activities
import com.dranevex.paroletta.MainActivity
import com.dranevex.paroletta.ParolettaApp
import com.dranevex.paroletta.models.VocabConfig
import com.dranevex.paroletta.services.AnalyticsEvent
import com.dranevex.paroletta.services.AnalyticsService
import com.dranevex.paroletta.services.DomandaService
import com.dranevex.paroletta.services.PreferencesStateStore
import com.dranevex.paroletta.services.VocabolarioService
import com.dranevex.paroletta.ui.parola.CtaState
import com.dranevex.paroletta.ui.parola.decide
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Vera o Finta on the real VocabolarioService, against a server that scores what it is sent. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class VocabolarioTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val activities = Activities()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = PreferencesStateStore(context)
    /**
     * base is read when each test instance is built, after startServer has set the port, so the
     * service talks to the mock.
     */
    private val service = VocabolarioService(base, domanda = DomandaService(store = store))
    private val events = mutableListOf<AnalyticsEvent>()
    /**
     * Only capture is recorded; the other analytics calls are accepted and ignored.
     */
    private val analytics = object : AnalyticsService {
        override fun capture(event: AnalyticsEvent) { events += event }
        override fun identify(distinctId: String, properties: Map<String, Any?>) {}
        override fun setLearner(id: String) {}
        override fun setLevel(level: String) {}
    }

    @Before fun reset() {
        deals = 0
        claim = null
    }


    private fun vm() = VocabolarioViewModel(service, analytics, store, "cta")

    /**
     * Each card is answered with veraIf applied to its index, so { it < 30 } calls the first 30
     * cards, all real, vera. Zone screens can appear between cards, so each turn dismisses one
     * first, until the phase becomes Scoring.
     */
    private fun VocabolarioViewModel.answerAll(veraIf: (Int) -> Boolean) {
        while (phase !is VocabolarioViewModel.Phase.Scoring) {
            dismissZone()
            answer(veraIf(card!!.i))
        }
    }

    /**
     * The app is opened through a VIEW intent carrying the share link. After 15 Vera clicks, the
     * banner for zone 2 of 4 shows. Advancing the clock by 1,500 ms lets it continue by itself to
     * w15, and "Annulla" goes back to w14.
     */
    @Test fun theScreenDealsCardsShowsZonesThatGoOnByThemselvesAndUndoes() {
        val app = ApplicationProvider.getApplicationContext<ParolettaApp>()
        activities.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://wordgame.example/?s=test")).setClass(app, MainActivity::class.java))
        rule.onNodeWithText("Comincia · Start").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("w0")).fetchSemanticsNodes().isNotEmpty() }
        // Matching the text and a click action together picks the button, not any other node with
        // that text.
        repeat(15) { rule.onNode(hasText("Vera") and hasClickAction()).performClick() }
        rule.onNodeWithText("Zona 2 di 4 · continua").assertExists()
        rule.mainClock.advanceTimeBy(1_500)
        rule.onNodeWithText("w15").assertExists()
        rule.onNode(hasText("Annulla")).performClick()
        rule.onNodeWithText("w14").assertExists()
    }

    /**
     * With 60 cards in 4 zones, each zone holds 15. After 14 answers the index is still in zone 1,
     * and the 15th answer opens Zone(2), during which undo is not offered. After dismissing it,
     * one undo goes back to index 14 with 14 answers. Index 60, one past the last card, still maps
     * to zone 4.
     */
    @Test fun zonesSliceTheDealAndUndoStepsBackOneAnswer() = runBlocking {
        val vm = vm()
        vm.begin()
        repeat(14) { vm.answer(true) }
        assertEquals(1, vm.zone(vm.index))
        vm.answer(false)
        assertEquals(VocabolarioViewModel.Phase.Zone(2), vm.phase)
        assertFalse(vm.canUndo)
        vm.dismissZone()
        vm.undo()
        assertEquals(14, vm.index)
        assertEquals(14, vm.answers.size)
        assertEquals(1, vm.undos)
        assertEquals(4, vm.zone(60))
    }

    /**
     * No claim exists yet (the mock answers 404), so decide offers the test. Thirty vera answers
     * give 30 × 100 = 3000 words, which the mock then serves as the claim, so decide reports
     * Measured(3000, 3).
     */
    @Test fun aFinishedTestIsScoredSharedAndCountedInAnalytics() = runBlocking {
        assertEquals(CtaState.Offer(3), decide(VocabConfig(enabled = true), service.claim(), 3))
        val vm = vm()
        vm.begin()
        vm.answerAll { it < 30 }
        vm.finish()
        val result = (vm.phase as VocabolarioViewModel.Phase.Result).result
        assertEquals(3000, result.estimate!!.words)
        vm.shared("native", result)
        assertTrue(vm.requestRetest("anna@example.it"))
        assertEquals(CtaState.Measured(3000, 3), decide(VocabConfig(enabled = true), service.claim(), 3))
        assertEquals(
            listOf("test_started") + List(60) { "test_item" } + listOf("test_finished", "test_shared"),
            events.map { it.name },
        )
        // events[61] is test_finished, after test_started and 60 test_item events. duration_ms is
        // replaced with 0 because the real time taken varies between runs.
        assertEquals(mapOf("valid" to true, "duration_ms" to 0, "undos" to 0, "bank_version" to "b1", "entry_source" to "cta",
            "estimate_words" to 3000, "level" to "B1"), events[61].properties.plus("duration_ms" to 0))
    }

    /**
     * All 60 answers are vera, so all 15 invented cards are claimed, which is above the limit of
     * 5, and the result is Unscored. A restart must fetch a second deal, whose id is s2.
     */
    @Test fun tooManyInventedWordsCalledRealGiveNoNumberAndARetestDealsAgain() = runBlocking {
        val vm = vm()
        vm.begin()
        vm.answerAll { true }
        vm.finish()
        assertEquals(VocabolarioViewModel.Phase.Unscored("false_alarms"), vm.phase)
        vm.restart()
        vm.begin()
        assertEquals(2, deals)
        assertEquals("s2", vm.deal!!.sessionId)
    }

    /**
     * Ten vera answers give 1000 words. The server is shut down before finish, so the answers stay
     * stored as pending and the phase is Unsent. The new server binds the same port, so base still
     * reaches it.
     */
    @Test fun answersKeptWhenTheServerIsDownAreSentLaterWithoutANewDeal() = runBlocking {
        val vm = vm()
        vm.begin()
        vm.answerAll { it < 10 }
        server.shutdown()
        vm.finish()
        assertEquals(VocabolarioViewModel.Phase.Unsent, vm.phase)

        // A record younger than 55 minutes with all 60 answers is replayed by a reopened test.
        server = backend(port)
        val reopened = vm()
        reopened.begin()
        assertEquals(1000, (reopened.phase as VocabolarioViewModel.Phase.Result).result.estimate!!.words)
        assertEquals(1, deals)
        assertEquals(null, store.loadRaw("palestra.v2.vocab.pending"))
    }

    /**
     * The injected clock makes the record's age exact. A record with only 59 answers is not
     * replayed, so a second deal is made. After the 60th answer, now = 3,300,000 ms, which is
     * exactly 55 minutes, and the record is no longer replayed either: the new instance plays a
     * third deal.
     */
    @Test fun onlyACompleteRecentRecordIsReplayed() = runBlocking {
        var now = 0L
        val clock = { now }
        val first = VocabolarioViewModel(service, analytics, store, "cta", clock)
        first.begin()
        repeat(59) { first.dismissZone(); first.answer(true) }
        VocabolarioViewModel(service, analytics, store, "cta", clock).begin()
        assertEquals(2, deals)

        first.dismissZone()
        first.answer(true)
        now = 3_300_000L
        val late = VocabolarioViewModel(service, analytics, store, "cta", clock)
        late.begin()
        assertEquals(VocabolarioViewModel.Phase.Playing, late.phase)
        assertEquals(3, deals)
    }

    companion object {
        /**
         * server is a var because the pending-answers test replaces it with one bound to the same
         * port.
         */
        private var server = MockWebServer()
        private var port = 0
        /**
         * A getter, so the URL always uses the port recorded last.
         */
        private val base get() = "http://127.0.0.1:$port"
        private var deals = 0
        private var claim: Int? = null

        /** 60 cards in 4 zones: the first 45 real words, the last 15 invented. */
        private fun backend(port: Int = 0) = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.path!!
                    val body = request.body.readUtf8()
                    return when {
                        path == "/api/v1/vocabolario/session" -> {
                            // Each deal bumps the counter, so session ids run s1, s2 and so on,
                            // and tests can count deals.
                            deals++
                            val items = (0 until 60).joinToString(",") { """{"i":$it,"d":"w$it"}""" }
                            MockResponse().setBody("""{"session_id":"s$deals","bank":"b1","zones":4,"items":[$items]}""")
                        }
                        path.startsWith("/api/v1/vocabolario/session/") -> {
                            // The pattern depends on each answer being written with "i" directly
                            // followed by "a". Only the indices of answers marked vera are
                            // collected.
                            val vera = Regex(""""i":(\d+),"a":"vera"""").findAll(body).map { it.groupValues[1].toInt() }.toList()
                            val hits = vera.count { it < 45 }
                            if (vera.count { it >= 45 } > 5) {
                                MockResponse().setBody("""{"valid":false,"reason":"false_alarms"}""")
                            } else {
                                // Remembered so later claim requests return the last valid score,
                                // for example 30 hits giving 3000.
                                claim = hits * 100
                                MockResponse().setBody(
                                    """{"valid":true,"estimate":{"words":${hits * 100},"level":"B1"},"display":"${hits * 100}",""" +
                                        """"statement":{"it":"Livello B1","en":"Level B1"},"share_text":"Conosco ${hits * 100} parole https://wordgame.example/?s=test","ceiling":12000}""",
                                )
                            }
                        }
                        path.startsWith("/api/v1/vocabolario/claim/") ->
                            claim?.let { MockResponse().setBody("""{"estimate":{"words":$it}}""") } ?: MockResponse().setResponseCode(404)
                        path == "/api/v1/vocabolario/retest" -> MockResponse().setBody("""{"ok":true}""")
                        else -> MockResponse().setResponseCode(404)
                    }
                }
            }
            // Port 0, the default, takes a free port; passing an earlier port reopens the server
            // on that same port.
            start(port)
        }

        @BeforeClass @JvmStatic fun startServer() {
            server = backend()
            port = server.port
            // The app side finds the mock through this system property.
            System.setProperty("paroletta.server", base)
        }

        @AfterClass @JvmStatic fun stopServer() = server.shutdown()
    }
}
