/*
 * Wraps the vocabolario HTTP endpoints in suspend functions. Each public call builds a path and,
 * for posts, a JSON object, often keyed by the learner id from DomandaService, then hands it to
 * the shared get or post helper. Those helpers run the blocking OkHttp call on the IO dispatcher,
 * read the whole body, reject any status other than 200 with an IllegalStateException and decode
 * the text with one lenient Json instance. claim turns every exception into null, while the other
 * network calls let failures reach the caller.
 */
package com.dranevex.paroletta.services

import com.dranevex.paroletta.models.VocabAnswer
import com.dranevex.paroletta.models.VocabClaim
import com.dranevex.paroletta.models.VocabConfig
import com.dranevex.paroletta.models.VocabDeal
import com.dranevex.paroletta.models.VocabResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.io.use

/**
 * The vocabolario client: loads the config, deals a session, submits the
 * answers of a finished session, fetches the resume claim and requests a retest.
 * Network calls run on Dispatchers.IO; any non-200 reply is an error.
 */
class VocabolarioService(
    internal val baseUrl: String = "https://wordgame.example",
    internal val client: OkHttpClient = OkHttpClient(),
    private val domanda: DomandaService,
) : VocabolarioApi {
    /**
     * ignoreUnknownKeys lets replies carry fields the models lack; decoding still fails on
     * malformed text or missing fields that have no default.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    override fun learnerId(): String = domanda.learnerId()

    override suspend fun config(): VocabConfig = get("/data/vocabolario/config.json", VocabConfig.serializer())

    override suspend fun deal(sessionId: String?): VocabDeal {
        val body = buildJsonObject {
            put("id", learnerId())
            // session_id is left out entirely when null, so a null sessionId sends a body holding
            // only id.
            if (sessionId != null) put("session_id", sessionId)
        }
        return post("/api/v1/vocabolario/session", body, VocabDeal.serializer())
    }

    override suspend fun finish(sessionId: String, answers: List<VocabAnswer>, entrySource: String?): VocabResult {
        val body = buildJsonObject {
            // Each answer is reduced to the keys i, a and ms; an empty list still sends "answers":
            // [].
            put("answers", JsonArray(answers.map {
                buildJsonObject { put("i", it.i); put("a", it.a); put("ms", it.ms) }
            }))
            // Unlike session_id in deal, a null entrySource is written as an explicit JSON null.
            put("entry_source", entrySource)
        }
        return post("/api/v1/vocabolario/session/$sessionId", body, VocabResult.serializer())
    }

    // Any failure while fetching the claim means there is none.
    override suspend fun claim(): VocabClaim? =
        try {
            get("/api/v1/vocabolario/claim/${learnerId()}", VocabClaim.serializer())
        } catch (e: Exception) {
            null
        }

    override suspend fun requestRetest(email: String) {
        // The reply is decoded into OkReply and then dropped, so only a non-200 status or an
        // undecodable body raises; ok=false does not.
        post(
            "/api/v1/vocabolario/retest",
            buildJsonObject { put("id", learnerId()); put("email", email) },
            OkReply.serializer(),
        )
    }

    private suspend fun <T> get(path: String, serializer: KSerializer<T>): T =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(baseUrl + path).build()
            // use closes the response before the status check; a missing body becomes an empty
            // string, which makes decoding throw even after a 200.
            val (code, text) = client.newCall(req).execute().use { r -> r.code to (r.body?.string() ?: "") }
            check(code == 200) { "vocabolario GET $path failed: $code" }
            json.decodeFromString(serializer, text)
        }

    private suspend fun <T> post(path: String, body: JsonObject, serializer: KSerializer<T>): T =
        withContext(Dispatchers.IO) {
            // The JSON object is sent as its compact toString text with an application/json media
            // type.
            val req = Request.Builder()
                .url(baseUrl + path)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val (code, text) = client.newCall(req).execute().use { r -> r.code to (r.body?.string() ?: "") }
            check(code == 200) { "vocabolario POST $path failed: $code" }
            json.decodeFromString(serializer, text)
        }

    /**
     * ok defaults to false so a reply of {} still decodes.
     */
    @Serializable private data class OkReply(val ok: Boolean = false)
}
