package com.dranevex.paroletta

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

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
