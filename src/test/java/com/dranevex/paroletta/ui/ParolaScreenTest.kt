/*
 * Plays the Parola screen through its on-screen keyboard, using the real application's model and
 * data store, with a MockWebServer answering the backend. The server and its address are set up
 * once for the class, before the tests run. entry is the shared daily A2 word for the model's
 * current day, so a test can type the answer or avoid it. Tests that do not cover the how-to call
 * markHowToSeen first. launch waits for idle, and waitFor polls for up to five seconds for text
 * that only appears after backend replies.
 */
package com.dranevex.paroletta.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dranevex.paroletta.Activities
import com.dranevex.paroletta.ParolettaApp
import com.dranevex.paroletta.engine.Palestra
import com.dranevex.paroletta.engine.sharedDailyWord
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ParolaScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val activities = Activities()
    private val app = ApplicationProvider.getApplicationContext<ParolettaApp>()
    private val model = app.model
    /**
     * entry is worked out when the test instance is built, from the same data store and day
     * tracker the screen reads, so it is the answer the board expects.
     */
    private val entry = model.dataStore.let { Palestra.sharedDailyWord(it.corpus("A2"), model.dayTracker.day, it.dailyCalendar())!! }
    private val howTo = "Indovina la parola di cinque lettere in sei tentativi."

    private fun launch() = activities.launch().also { rule.waitForIdle() }

    private fun type(word: String) {
        // Each letter is typed by clicking the first clickable node that shows its uppercase form.
        word.forEach { rule.onAllNodes(hasText(it.uppercase()) and hasClickAction()).onFirst().performClick() }
    }

    /**
     * Scrolling is tried first and its failure ignored, so the same helper works for nodes inside
     * and outside a scrolling list.
     */
    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test fun theDailyGameTakesKeysHoldsUnknownWordsOnceAndEndsAfterSixMisses() {
        model.markHowToSeen()
        launch()
        type("l")
        click("INVIO")
        // A single letter sent with INVIO is refused with the five-letter message. Long-pressing
        // delete then clears the whole row, leaving all 30 cells, six rows of five, empty.
        rule.onNodeWithText("Servono cinque lettere.").assertExists()
        rule.onNodeWithContentDescription("cancella, tieni premuto per cancellare tutta la riga").performTouchInput { longClick() }
        rule.onAllNodesWithContentDescription("vuota").assertCountEquals(30)

        type("zazza")
        click("INVIO")
        // An unknown word is only flagged on the first INVIO and no tile is coloured yet.
        // Confirming with the button submits it, and its three z each show as absent.
        rule.onNodeWithText("Non conosco \"ZAZZA\". Premi ancora invio per usarla.").assertExists()
        rule.onAllNodesWithContentDescription("z, assente").assertCountEquals(0)
        click("Usala comunque · Use it anyway")
        rule.onAllNodesWithContentDescription("z, assente").assertCountEquals(3)

        // Five sorted guesses that are not the answer, after ZAZZA, use up all six tries, and the
        // loss reveals entry.d.
        model.dataStore.guesses().filter { it != entry.w }.sorted().take(5).forEach { type(it); click("INVIO") }
        rule.onNodeWithText("La parola era ${entry.d}").assertExists()
    }

    @Test fun theHowToOpensOnTheFirstVisitAndFromTheHeaderOnly() {
        val first = launch()
        rule.onNodeWithText(howTo).assertExists()
        click("Ho capito · Got it")
        rule.onAllNodesWithText(howTo).assertCountEquals(0)
        rule.onNodeWithContentDescription("Come si gioca").performClick()
        rule.onNodeWithText(howTo).assertExists()
        click("Ho capito · Got it")
        // The first activity is closed before the second launch. Because the second launch opens
        // without the how-to, the seen flag outlasts the activity.
        first.close()
        launch()
        rule.onAllNodesWithText(howTo).assertCountEquals(0)
    }

    @Test fun theResultPanelOffersTheFollowUpsAndTheShareText() {
        model.markHowToSeen()
        launch()
        // Typing the answer wins on the first guess, which the share text later shows as 1/6.
        type(entry.w)
        click("INVIO")
        rule.onNodeWithText("Bravissimo!").assertExists()
        // These lines appear only after the backend replies, so each one is awaited instead of
        // asserted at once.
        waitFor("Il tuo italiano comincia oggi: 1 parola prodotta")
        waitFor(VOCAB_OFFER)
        rule.onNodeWithText("C'è anche Categorie").assertExists()

        waitFor("Che tempo fa oggi?")
        // The GET for the question returns it, and submitting returns the text piove, after which
        // Cambia is offered. Choosing Cambia and then Più tardi removes the question from the
        // panel.
        rule.onNodeWithText("La tua risposta").performTextReplacement("piove")
        click("Rispondi")
        waitFor("Cambia")
        rule.onNodeWithText("piove").assertExists()
        click("Cambia")
        waitFor("Più tardi")
        click("Più tardi")
        rule.onAllNodesWithText("Che tempo fa oggi?").assertCountEquals(0)

        // The server rejects a subscribe body without @ with 422, so the first attempt shows the
        // server's message; the corrected address then succeeds.
        rule.onNodeWithText("email").performTextReplacement("senza-chiocciola")
        click("Iscrivimi · Sign me up")
        waitFor("Indirizzo non valido.")
        rule.onNodeWithText("senza-chiocciola").performTextReplacement("anna@example.it")
        click("Iscrivimi · Sign me up")
        waitFor("Fatto! Ora controlla la posta.")

        click("Copia")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // The clip starts with the day index plus one, the level and 1/6, in the format
        // EngineRulesTest pins for Palestra.shareText.
        assertTrue(clip.startsWith("Parola #${model.dayTracker.day + 1} (A2) 1/6"))
        rule.onNodeWithText("Condividi").assertExists()
    }

    companion object {
        /**
         * The exact offer text the vocabulary step is expected to show, shared as a constant so
         * other tests can wait for it.
         */
        const val VOCAB_OFFER = "Abbiamo visto 1 delle tue parole. Misura il resto."
        private val server = MockWebServer()

        @BeforeClass @JvmStatic fun backend() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.path!!
                    val body = request.body.readUtf8()
                    // Branches are tried in order. The guesses prefix must come before the general
                    // corpus prefix, which would also match it, and the GET for domanda before the
                    // catch-all domanda branch. The body is read once and used only to tell a
                    // valid subscribe address from an invalid one.
                    return when {
                        path.startsWith("/api/v1/domanda/") && request.method == "GET" ->
                            json("""{"domanda":"Che tempo fa oggi?","risposte":[{"t":"sole","at":"x"}]}""")
                        path.startsWith("/api/v1/domanda/") -> json("""{"ok":true,"text":"piove","risposte":[{"t":"sole","at":"x"},{"t":"piove","at":"y"}]}""")
                        path.startsWith("/api/v1/corpus/guesses/") -> json("{}")
                        path.startsWith("/api/v1/corpus/") -> json("""{"days":1,"parole":1,"settimana":1}""")
                        path == "/data/vocabolario/config.json" -> json("""{"enabled":true}""")
                        path == "/api/v1/subscribe" && "@" in body -> json("""{"url":"/p/t1","level":"A2","isNew":true,"confirmed":false,"sid":"s1"}""")
                        path == "/api/v1/subscribe" -> json("""{"error":"Indirizzo non valido."}""", 422)
                        else -> json("{}", 404)
                    }
                }
            }
            // The address is stored without its trailing slash, so the app can append paths that
            // begin with a slash.
            System.setProperty("paroletta.server", server.url("/").toString().trimEnd('/'))
        }

        @AfterClass @JvmStatic fun stop() = server.shutdown()

        /**
         * Wraps a JSON body in a response, with status 200 unless another code is given.
         */
        private fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)
    }
}
