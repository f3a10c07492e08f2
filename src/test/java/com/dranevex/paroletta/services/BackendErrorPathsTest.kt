/*
 * Drives the subscription, domanda, vocabolario and data-refresh services against a MockWebServer.
 * It checks how each handles refused, failed and successful replies, and what each keeps in the
 * shared PreferencesStateStore afterwards. Most tests queue replies with reply, in the order their
 * calls consume them. The refresh test instead installs a dispatcher that answers by path, so
 * repeated requests get the same reply. The server is shut down after every test.
 */
package com.dranevex.paroletta.services

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BackendErrorPathsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val state = PreferencesStateStore(context)
    private val server = MockWebServer()
    /**
     * The base URL is read from the server on each use, and its trailing slash is dropped so the
     * services can append paths that begin with a slash.
     */
    private val base get() = server.url("/").toString().trimEnd('/')

    @After fun stop() = server.shutdown()

    /**
     * Each queued reply answers exactly one request, first in, first out.
     */
    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test fun subscriptionTellsRefusalFromNetworkAndDropsATokenTheServerNoLongerKnows() = runBlocking {
        val service = SubscriptionService(base, store = state)
        reply(422, """{"error":"Indirizzo non valido"}""")
        // A 422 with an error body becomes Rejected carrying the server's text. The 502 with an
        // HTML body comes out as Network instead, so a refusal can be told apart from a failed
        // connection.
        try { service.subscribe("nope", "A2"); fail() } catch (e: SubscriptionService.SubscriptionException.Rejected) {
            assertEquals("Indirizzo non valido", e.text)
        }
        reply(502, "<html>bad gateway</html>")
        try { service.subscribe("a@b.it", "A2"); fail() } catch (_: SubscriptionService.SubscriptionException.Network) {}

        // The token tok1 comes from the last part of the reply's url, /p/tok1, and the unsubscribe
        // URL is the base plus /u/ and that token. The status holds the reply's level, confirmed
        // flag and sid.
        reply(200, """{"url":"/p/tok1","level":"B1","isNew":true,"confirmed":false,"sid":"s1"}""")
        val result = service.subscribe("a@b.it", "B1")
        assertEquals(SubscriptionStatus("B1", "a@b.it", false, "s1"), result.status)
        assertEquals("tok1", service.token)
        assertEquals("$base/u/tok1", service.unsubscribeUrl)

        // A 404 on the status call returns null and also clears the stored token.
        reply(404, "")
        assertNull(service.status())
        assertNull(service.token)
    }

    @Test fun domandaKeepsNoAnswerTheServerRefused() = runBlocking {
        val service = DomandaService(base, store = state)
        reply(400, """{"ok":false}""")
        // A 400 with ok false throws IllegalStateException and stores no answer for day 3. The
        // later 200 with ok true returns the text and records it for day 3 only.
        try { service.submit(3, " ", "A2"); fail() } catch (_: IllegalStateException) {}
        assertNull(service.myAnswer(3))
        reply(200, """{"ok":true,"text":"la pizza","risposte":[{"t":"la pizza","at":"x"}]}""")
        assertEquals("la pizza", service.submit(3, "la pizza", "A2").text)
        assertEquals("la pizza", service.myAnswer(3))
        assertNull(service.myAnswer(4))
    }

    @Test fun vocabolarioHasNoClaimBeforeAValidTest() = runBlocking {
        val service = VocabolarioService(base, domanda = DomandaService(base, store = state))
        reply(404, """{"error":"no claim"}""")
        // A 404 comes back as a null claim rather than an exception; a 200 body is parsed into a
        // claim whose estimate holds the word count.
        assertNull(service.claim())
        reply(200, """{"tier":"measured","estimate":{"words":4200}}""")
        assertEquals(4200, service.claim()!!.estimate.words)
    }

    @Test fun dataRefreshInstallsChangedFilesOnlyWhenTheirHashesMatch() = runBlocking {
        val root = File(context.filesDir, "refresh")
        val store = FileDataStore(AssetSnapshotSource(context), root)
        val bundled = context.assets.open("Snapshot/data/manifest.json").use { it.readBytes().decodeToString() }
        val newGuesses = "[\"zzzzz\"]"
        fun serve(guessesSha: String) {
            // The served manifest is the bundled one with two changes. Its built date is moved
            // later, and the guesses hash, found by its text, is swapped for the value passed in.
            // Every other listed file keeps its bundled hash.
            val manifest = bundled.replace(Regex("\"built\": \"[^\"]*\""), "\"built\": \"2099-01-01\"")
                .replace(store.manifest().guesses.sha256, guessesSha)
            server.dispatcher = object : Dispatcher() {
                // Only the manifest and the guesses file are served; every other path gets a 404.
                override fun dispatch(request: RecordedRequest) = when (request.path) {
                    "/data/manifest.json" -> MockResponse().setBody(manifest)
                    "/corpus/guesses.json" -> MockResponse().setBody(newGuesses)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        // installRoot is the same root the store reads from, so an installed refresh becomes what
        // the store returns.
        val refresh = DataRefreshService(base, store = store, installRoot = root, stateStore = state)

        // The served hash does not match the served guesses bytes. So refresh returns false,
        // writes no manifest under the root, and the store keeps the bundled guesses that contain
        // fiore.
        serve("0000000000000000")
        assertFalse(refresh.refresh())
        assertFalse(File(root, "data/manifest.json").exists())
        assertTrue("fiore" in store.guesses())

        // Once the manifest carries the served bytes' truncated hash, refresh returns true. The
        // existing store then returns the new guesses, and a new store over the same root reports
        // the served built date as its data version.
        serve(Sha256.truncated(newGuesses.toByteArray()))
        assertTrue(refresh.refresh())
        assertEquals(setOf("zzzzz"), store.guesses())
        assertEquals("2099-01-01", FileDataStore(AssetSnapshotSource(context), root).dataVersion())
    }
}
