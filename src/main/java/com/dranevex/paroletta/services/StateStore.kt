package com.dranevex.paroletta.services

import kotlinx.serialization.json.Json

/**
 * Astrazione di storage PURO (solo `String`, senza semantica): `loadRaw` →
 * `String?`, `saveRaw`, `remove`. Il resto dello stato v2 è codificato in
 * JSON sopra questi tre metodi (helper reified sotto).
 */
interface StateStore {
    /** Valore JSON raw sotto [key], oppure null se assente. */
    fun loadRaw(key: String): String?

    /** Salva il valore JSON raw [value] sotto [key]. */
    fun saveRaw(key: String, value: String)

    /** Rimuove [key] (usato anche per troncare le chiavi legacy in migrazione). */
    fun remove(key: String)
}

/** Json condiviso: ignora le chiavi sconosciute. */
val stateJson = Json { ignoreUnknownKeys = true }

/** Carica e decodifica (null se assente o non decodificabile). */
inline fun <reified T> StateStore.load(key: String): T? {
    // An absent key returns null without attempting to decode.
    val raw = loadRaw(key) ?: return null
    return try {
        stateJson.decodeFromString<T>(raw)
    } catch (_: Exception) {
        null
    }
}

/** Codifica e salva [value] sotto [key]. */
inline fun <reified T> StateStore.save(value: T, key: String) {
    // The reified T selects the serializer from the static type.
    saveRaw(key, stateJson.encodeToString<T>(value))
}
