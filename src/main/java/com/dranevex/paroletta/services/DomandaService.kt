/*
 * Wraps a remote HTTP API for a daily question and for recording game results, all keyed by a
 * random learner id kept in StateStore. Each network method switches to Dispatchers.IO, builds an
 * OkHttp request against baseUrl, reads the status inside use so the response is closed, and calls
 * error on a non-200 status. submit, fetchFarm, submitGuesses and submitCategorie all call
 * learnerId, so whichever runs first creates and saves the id. submit also stores the
 * server-accepted answer, which myAnswer returns for that day until forgetAnswer clears it.
 */
package com.dranevex.paroletta.services

import com.dranevex.paroletta.models.FarmSummary
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Client for the hosted domanda and corpus endpoints. The learner is identified only by an
 * anonymous id kept in StateStore; every call throws on a non-200 reply.
 */
class DomandaService(
    private val baseUrl: String = "https://wordgame.example",
    private val client: OkHttpClient = OkHttpClient(),
    private val store: StateStore,
) {
    /**
     * ignoreUnknownKeys lets server replies carry fields that DomandaDayState, SubmitReply or
     * FarmSummary do not declare without failing the decode; local records go through stateJson
     * instead.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Stable anonymous learner id, lowercase alphanumeric, stored in StateStore. */
    fun learnerId(): String {
        (store.loadRaw(StateKey.domId)?.let { runCatching { stateJson.decodeFromString<String>(it) }.getOrNull() })?.let { return it }
        // Reached when no id is stored or the stored value fails to decode; a fresh 16-character
        // id is drawn from 36 symbols and saved before returning, so later calls reuse it.
        val random = SecureRandom().asKotlinRandom()
        val id = (1..16).map { "abcdefghijklmnopqrstuvwxyz0123456789".random(random) }.joinToString("")
        store.saveRaw(StateKey.domId, stateJson.encodeToString(id))
        return id
    }

    /** This learner's saved answer for the day, or null. */
    fun myAnswer(day: Int): String? {
        // A missing or undecodable record gives null, and so does a record for another day: an
        // answer saved for day 12 is not returned for day 13.
        val saved = store.loadRaw(StateKey.domanda)
            ?.let { runCatching { stateJson.decodeFromString<DomandaLocal>(it) }.getOrNull() }
        return saved?.takeIf { it.day == day }?.text
    }

    /** Drops the locally saved answer. */
    fun forgetAnswer() = store.remove(StateKey.domanda)

    suspend fun fetchDay(day: Int): DomandaDayState = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("$baseUrl/api/v1/domanda/$day").build()
        // A reply with no body becomes the empty string; with status 200 that string then fails to
        // decode and throws.
        val (status, body) = client.newCall(req).execute().use { it.code to (it.body?.string() ?: "") }
        if (status != 200) error("domanda fetch failed: $status")
        json.decodeFromString<DomandaDayState>(body)
    }

    /** Posts the learner's answer for the day and saves the accepted text locally. */
    suspend fun submit(day: Int, text: String, level: String): SubmitResult = withContext(Dispatchers.IO) {
        // learnerId may write a new id to the store here on first use.
        val bodyJson = JsonObject(mapOf(
            "id" to JsonPrimitive(learnerId()),
            "text" to JsonPrimitive(text),
            "level" to JsonPrimitive(level),
        )).toString()
        val req = Request.Builder()
            .url("$baseUrl/api/v1/domanda/$day")
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .build()
        val (status, payload) = client.newCall(req).execute().use { it.code to (it.body?.string() ?: "") }
        // A malformed reply decodes to null instead of throwing, so it ends in the same
        // submit-failed error carrying the status.
        val reply = runCatching { json.decodeFromString<SubmitReply>(payload) }.getOrNull()
        val acceptedText = reply?.text
        // All four checks must pass before anything is saved, so a failed post leaves any earlier
        // local answer in place.
        if (status != 200 || reply == null || reply.ok != true || acceptedText == null) {
            error("domanda submit failed: $status")
        }
        // The saved text is the one the server returned, which is what myAnswer later reports.
        store.saveRaw(StateKey.domanda, stateJson.encodeToString(DomandaLocal(day = day, text = acceptedText)))
        // A reply without risposte yields an empty list instead of failing.
        SubmitResult(text = acceptedText, risposte = reply.risposte ?: emptyList())
    }

    /** This learner's farm summary for the given day. */
    suspend fun fetchFarm(day: Int): FarmSummary = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$baseUrl/api/v1/corpus/${learnerId()}?day=$day&brief=1")
            .build()
        val (status, body) = client.newCall(req).execute().use { it.code to (it.body?.string() ?: "") }
        if (status != 200) error("farm read failed: $status")
        json.decodeFromString<FarmSummary>(body)
    }

    /** POST /api/v1/corpus/guesses/[day] with {id, guesses, answer, level}. */
    suspend fun submitGuesses(day: Int, guesses: List<String>, answer: String, level: String) {
        withContext(Dispatchers.IO) {
            val bodyJson = JsonObject(mapOf(
                "id" to JsonPrimitive(learnerId()),
                "guesses" to JsonArray(guesses.map { JsonPrimitive(it) }),
                "answer" to JsonPrimitive(answer),
                "level" to JsonPrimitive(level),
            )).toString()
            val req = Request.Builder()
                .url("$baseUrl/api/v1/corpus/guesses/$day")
                .post(bodyJson.toRequestBody("application/json".toMediaType()))
                .build()
            // Only the status code is used; the response body is never read.
            val status = client.newCall(req).execute().use { it.code }
            if (status != 200) error("corpus write failed: $status")
        }
    }

    /** POST /api/v1/corpus/categorie/[day] with {id, grid, level, won, mistakes, attempts}. */
    suspend fun submitCategorie(
        day: Int,
        grid: String,
        level: String,
        won: Boolean,
        mistakes: Int,
        attempts: List<List<String>>,
    ) {
        withContext(Dispatchers.IO) {
            // attempts is sent as an array of string arrays, keeping both the order of the groups
            // and the order within each group.
            val bodyJson = JsonObject(mapOf(
                "id" to JsonPrimitive(learnerId()),
                "grid" to JsonPrimitive(grid),
                "level" to JsonPrimitive(level),
                "won" to JsonPrimitive(won),
                "mistakes" to JsonPrimitive(mistakes),
                "attempts" to JsonArray(attempts.map { group ->
                    JsonArray(group.map { JsonPrimitive(it) })
                }),
            )).toString()
            val req = Request.Builder()
                .url("$baseUrl/api/v1/corpus/categorie/$day")
                .post(bodyJson.toRequestBody("application/json".toMediaType()))
                .build()
            val status = client.newCall(req).execute().use { it.code }
            if (status != 200) error("categorie write failed: $status")
        }
    }

    /**
     * Every field is nullable with a default, so a partial reply still decodes and submit decides
     * whether it counts as success.
     */
    @Serializable
    private data class SubmitReply(
        val ok: Boolean? = null,
        val text: String? = null,
        val risposte: List<DomandaAnswer>? = null,
    )

    /**
     * Non-null counterpart of SubmitReply that submit returns once the checks pass.
     */
    data class SubmitResult(val text: String, val risposte: List<DomandaAnswer>)
}
