/*
 * Robolectric tests that launch MainActivity through the Activities rule and check what the
 * activity and the app model do unprompted, mostly through the events PostHog receives. A mock web
 * server, set up once for the class, serves a manifest and a guesses file newer than the bundled
 * snapshot, so the foreground refresh has something to install. Its address reaches the app
 * through the paroletta.server system property. The model comes from the application object, so
 * every test in the class shares it.
 */
package com.dranevex.paroletta

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dranevex.paroletta.services.AnalyticsEvent
import com.dranevex.paroletta.services.Sha256
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** What MainActivity and AppModel do on their own: share links, the data refresh and analytics. */
@RunWith(AndroidJUnit4::class)
class AppModelTest {
    /**
     * Launches activities and releases them after each test.
     */
    @get:Rule val activities = Activities()
    private val app = ApplicationProvider.getApplicationContext<ParolettaApp>()
    private val model = app.model

    /**
     * Events are read as JSON objects whose properties sit under the "properties" key. prop
     * returns null when a key is absent.
     */
    private fun JsonObject.props() = this["properties"]!!.jsonObject
    private fun JsonObject.prop(key: String) = props()[key]?.jsonPrimitive?.content

    /**
     * The link's code is cat. The first app_opened must carry entry_source share and share_ref
     * cat. Taking the activity down to CREATED and back to RESUMED runs onStart again, and that
     * second open must report direct with no share_ref, because the first report consumed the
     * pending codes.
     */
    @Test fun aShareLinksSourceIsReportedWithTheFirstOpenOnly() {
        val scenario = activities.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://wordgame.example/?s=cat")).setClass(app, MainActivity::class.java))
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        val opens = postHogEvents(app, 2).filter { it["event"]!!.jsonPrimitive.content == "app_opened" }
        assertEquals(listOf("share", "direct"), opens.map { it.prop("entry_source") })
        assertEquals("cat", opens[0].prop("share_ref"))
        assertFalse("share_ref" in opens[1].props())
    }

    /**
     * Polls for up to 5 seconds, idling the main looper between 50 ms sleeps so work posted to the
     * main thread can run, until the downloaded guesses file appears.
     */
    @Test fun theForegroundInstallsANewerDataSetThatTheNextGameReads() {
        activities.launch()
        val installed = File(app.filesDir, "ParolettaData/corpus/guesses.json")
        val deadline = System.currentTimeMillis() + 5_000
        while (!installed.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        // The install must hold exactly the served body. The data store must then see nuovo and
        // report the manifest's rewritten built value as its data version.
        assertEquals(NEW_GUESSES, installed.readText())
        assertTrue("nuovo" in model.dataStore.guesses())
        assertEquals("2099-01-01", model.dataStore.dataVersion())
    }

    /**
     * Expects selectLevel to make later events carry level C1, and the learner property to equal
     * domanda.learnerId().
     */
    @Test fun everyEventGoesToPostHogWithTheLevelAndTheLearner() {
        model.selectLevel("C1")
        model.analytics.capture(AnalyticsEvent.HowToOpened("header"))
        val event = postHogEvents(app, 2).last()
        assertEquals("howto_opened", event["event"]!!.jsonPrimitive.content)
        assertEquals("header", event.prop("source"))
        assertEquals("C1", event.prop("level"))
        assertEquals(model.domanda.learnerId(), event.prop("learner"))
    }

    companion object {
        /**
         * The served guesses body, whose truncated hash replaces the bundled one in the manifest.
         */
        const val NEW_GUESSES = "[\"nuovo\",\"fiore\"]"
        private val server = MockWebServer()

        @BeforeClass @JvmStatic fun backend() {
            // The served manifest is the bundled one with built rewritten to 2099-01-01. The
            // bundled guesses file's truncated SHA-256 is swapped for that of NEW_GUESSES, so the
            // manifest's entry agrees with the served body.
            val bundled = File("src/main/assets/Snapshot/data/manifest.json").readText()
            val oldSha = Sha256.truncated(File("src/main/assets/Snapshot/corpus/guesses.json").readBytes())
            val manifest = bundled.replace(Regex("\"built\": \"[^\"]*\""), "\"built\": \"2099-01-01\"")
                .replace(oldSha, Sha256.truncated(NEW_GUESSES.toByteArray()))
            server.dispatcher = object : Dispatcher() {
                // Only the manifest and guesses paths answer. Every other path gets 404.
                override fun dispatch(request: RecordedRequest) = when (request.path) {
                    "/data/manifest.json" -> MockResponse().setBody(manifest)
                    "/corpus/guesses.json" -> MockResponse().setBody(NEW_GUESSES)
                    else -> MockResponse().setResponseCode(404)
                }
            }
            // Set before any test launches an activity, with the URL's trailing slash removed.
            System.setProperty("paroletta.server", server.url("/").toString().trimEnd('/'))
        }

        /**
         * Shuts the server down once, after the last test in the class.
         */
        @AfterClass @JvmStatic fun stop() = server.shutdown()
    }
}
