package com.dranevex.paroletta.services

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the subscription backend
 * (`/api/v1/subscribe`, `/api/v1/me/{token}`, `/api/v1/level/{token}`).
 *
 * The subscriber token is kept in the key/value state store under [tokenKey].
 */
class SubscriptionService(
    private val baseUrl: String = "https://subscriptions.example",
    private val client: OkHttpClient = OkHttpClient(),
    private val store: StateStore,
) {
    /**
     * Every field is optional so partial replies still decode; callers decide what is required.
     */
    @Serializable
    private data class Reply(
        val url: String? = null,
        val level: String? = null,
        val isNew: Boolean? = null,
        val confirmed: Boolean? = null,
        val sid: String? = null,
        val error: String? = null,
    )

    sealed class SubscriptionException(message: String) : Exception(message) {
        class Rejected(val text: String) : SubscriptionException(text)
        class Network : SubscriptionException("network")
    }

    data class SubscribeResult(
        val status: SubscriptionStatus,
        val isNew: Boolean,
    )

    /**
     * Extra server fields are ignored rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    val token: String? get() = store.loadRaw(tokenKey)?.let {
        try {
            // A stored value that fails to decode is treated as no token.
            stateJson.decodeFromString<String>(it)
        } catch (e: Exception) {
            null
        }
    }

    val unsubscribeUrl: String? get() = token?.let { "$baseUrl/u/$it" }

    /**
     * Create the server subscription and store the returned token.
     * Throws [SubscriptionException.Network] on transport or parse failures and
     * [SubscriptionException.Rejected] when the server refuses the request.
     */
    suspend fun subscribe(email: String, level: String): SubscribeResult =
        withContext(Dispatchers.IO) {
            val body = json.encodeToString<Map<String, String>>(
                mapOf("email" to email, "level" to level),
            ).toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("$baseUrl/api/v1/subscribe")
                .post(body)
                .build()

            val (code, text) = try {
                // The body is read inside use so the response closes first. A missing body becomes
                // "", which then fails decoding.
                client.newCall(request).execute().use { it.code to (it.body?.string() ?: "") }
            } catch (e: Exception) {
                throw SubscriptionException.Network()
            }

            val reply = try {
                // Decoding runs before the status check, so a non-JSON error body surfaces as
                // Network rather than Rejected.
                json.decodeFromString<Reply>(text)
            } catch (e: Exception) {
                throw SubscriptionException.Network()
            }

            val unsubUrl = reply.url
            // A non-200 code or a missing url counts as refusal. The server's error text is
            // preferred, otherwise a fixed user-facing message.
            if (code != 200 || unsubUrl == null) {
                throw SubscriptionException.Rejected(
                    reply.error ?: "Qualcosa non ha funzionato. Riprova.",
                )
            }

            // The token is the returned URL with its "/p/" segment stripped.
            val token = unsubUrl.replace("/p/", "")
            // Stored JSON-encoded; the token property decodes it with the same stateJson.
            store.saveRaw(tokenKey, stateJson.encodeToString(token))

            // Omitted fields fall back: the requested level, unconfirmed, and new.
            SubscribeResult(
                status = SubscriptionStatus(
                    reply.level ?: level,
                    email,
                    reply.confirmed ?: false,
                    reply.sid,
                ),
                isNew = reply.isNew ?: true,
            )
        }

    /**
     * Fetch the status from the backend. Returns null without a token, on
     * network or parse failures, and on 404 (which also drops the stored token).
     */
    suspend fun status(): SubscriptionStatus? = withContext(Dispatchers.IO) {
        val token = token ?: return@withContext null
        val request = Request.Builder().url("$baseUrl/api/v1/me/$token").build()
        val (code, text) = try {
            client.newCall(request).execute().use { it.code to (it.body?.string() ?: "") }
        } catch (e: Exception) {
            return@withContext null
        }

        // With the token removed, later status and syncLevel calls return without a request.
        if (code == 404) {
            store.remove(tokenKey)
            return@withContext null
        }

        try {
            json.decodeFromString<SubscriptionStatus>(text)
        } catch (e: Exception) {
            null
        }
    }

    /** Report the level choice to the backend; does nothing without a token. */
    suspend fun syncLevel(level: String) {
        withContext(Dispatchers.IO) {
            val token = token ?: return@withContext
            val body = json.encodeToString<Map<String, String>>(
                mapOf("level" to level),
            ).toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("$baseUrl/api/v1/level/$token")
                .post(body)
                .build()
            try {
                // The response is closed unread to release the connection.
                client.newCall(request).execute().close()
            } catch (_: Exception) {
                // Best-effort; failures are ignored.
            }
        }
    }

    companion object {
        const val tokenKey = "palestra.v2.token"
    }
}
