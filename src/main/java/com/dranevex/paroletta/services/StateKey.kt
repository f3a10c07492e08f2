package com.dranevex.paroletta.services

/** Chiavi dello stato v2 (schema namespaced). Wordle/stats sono CONDIVISI
 *  tra i livelli. */
object StateKey {
    /**
     * The constants below spell this prefix out literally, so changing it here does not rename
     * them.
     */
    const val prefix = "palestra.v2."

    // ── Stato condiviso ────────────────────────────────────────────────────
    const val settings = "palestra.v2.settings"
    /**
     * Seeded once from wordleStats by SharedKeyMigration.seedSharedStreak.
     */
    const val streak = "palestra.v2.streak"              // SharedStreak
    const val wordleDaily = "palestra.v2.wordle.daily"
    /**
     * Filled from legacyWordleStats(level) only when absent at migration time.
     */
    const val wordleStats = "palestra.v2.wordle.stats"   // ParolaStats (Wordle)

    // ── Fotografia del pack ────────────────────────────────────────────────
    const val domId = "palestra.v2.domId"
    const val vocabPending = "palestra.v2.vocab.pending"

    // ── Modulo Categorie (condiviso) ───────────────────────────────────────
    const val categorieDaily = "palestra.v2.categorie.daily"
    /**
     * Module keys have no level segment, unlike legacyWordleStats: level "lv" gives
     * "palestra.v2.lv.wordle.stats".
     */
    const val categorieStats = "palestra.v2.categorie.stats"
    const val categorieSeen = "palestra.v2.categorie.seen"
    const val categorieSeenRules = "palestra.v2.categorie.seenRules"

    // ── HowTo ──────────────────────────────────────────────────────────────
    const val seenHowTo = "palestra.v2.seenHowTo"

    // ── Stato del motore corrente ──────────────────────────────────────────
    const val domanda = "palestra.v2.domanda"

    // ── Flag di migrazione ─────────────────────────────────────────────────
    // Migrazione chiavi legacy → v2 (una tantum, idempotente): ha migrato lo
    // store Wordle legacy per livello nello store condiviso wordleStats e
    // rimosso le vecchie chiavi scopate per livello.
    const val sharedKeysMigrated = "palestra.v2.sharedKeysMigrated"

    // Seed una tantum della streak condivisa dalle statistiche Wordle.
    const val streakMigrated = "palestra.v2.streakMigrated"

    /** Store Wordle legacy scopato per livello (fonte della migrazione). */
    fun legacyWordleStats(level: String): String = "palestra.v2.$level.wordle.stats"
}
