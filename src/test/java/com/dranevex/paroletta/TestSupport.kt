package com.dranevex.paroletta

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowDialog

/**
 * Starts MainActivity for a test and closes it after, with any sheet or dialog still open, so that
 * no screen outlives its test.
 */
class Activities : ExternalResource() {
    private val open = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent != null) ActivityScenario.launch<MainActivity>(intent) else ActivityScenario.launch(MainActivity::class.java))
            .also { open += it }

    override fun after() {
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        open.forEach { runCatching { it.close() } }
    }
}

/** The events the posthog-android SDK has queued on disk, oldest first, once [count] are there. */
fun postHogEvents(context: Context, count: Int = 1): List<JsonObject> {
    val queue = context.cacheDir.resolve("posthog-disk-queue")
    val deadline = System.currentTimeMillis() + 5_000
    while (true) {
        val files = queue.walkTopDown().filter { it.isFile && it.name.endsWith(".event") }.sortedBy { it.name }.toList()
        if (files.size >= count || System.currentTimeMillis() > deadline) {
            return files.map { Json.parseToJsonElement(it.readText()).jsonObject }
        }
        Thread.sleep(50)
    }
}
