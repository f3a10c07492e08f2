package com.dranevex.paroletta.services

import com.dranevex.paroletta.engine.Palestra
import com.dranevex.paroletta.models.ParolaStats
import com.dranevex.paroletta.models.SharedStreak

// ─── Migrazione chiavi legacy → v2 (una tantum, idempotente) ──────────────────
//
// Le statistiche Wordle erano scopate per livello
// (`palestra.v2.<lv>.wordle.stats`); sulla shell v2 sono condivise tra livelli.
// Le vecchie chiavi per livello di Wordle/Incroci vengono rimosse.
// Legge/scrive tramite l'astrazione [StateStore].
object SharedKeyMigration {

    /**
     * Migra le chiavi shared. [level] è il livello legacy attivo da cui
     * leggere i vecchi contatori Wordle; null se non determinabile.
     * Idempotente: dopo la prima esecuzione un flag
     * [StateKey.sharedKeysMigrated] la rende un no-op.
     */
    fun run(store: StateStore, level: String?) {
        // load yields null for an absent or undecodable flag, so only a stored true skips the
        // migration.
        if (store.load<Boolean>(StateKey.sharedKeysMigrated) == true) return
        // Store Wordle condivisa: se manca, prendila dalla legacy del livello
        // legacy; altrimenti si parte pulite.
        if (level != null) {
            val legacy = store.load<ParolaStats>(StateKey.legacyWordleStats(level))
            // Copies only into an empty shared store, so shared stats already present are never
            // overwritten by a level's legacy stats.
            if (legacy != null && store.load<ParolaStats>(StateKey.wordleStats) == null) {
                store.save(legacy, StateKey.wordleStats)
                // stats Incroci non migrate: parte vuota.
            }
        }
        // Tronca le vecchie chiavi puntuali scopate per livello (dirette, non via StateKey).
        for (lv in Palestra.levels) {
            // Raw literal keys: removing an absent key is expected, since every level is swept
            // whether or not it ever had data.
            store.remove("palestra.v2.$lv.wordle.daily")
            store.remove("palestra.v2.$lv.incroci.daily")
            store.remove("palestra.v2.$lv.incroci.stats")
        }
        // Set last: if the steps above are interrupted, the next call repeats the same removals
        // and copy-if-absent.
        store.save(true, StateKey.sharedKeysMigrated)
    }

    /**
     * Seed una tantum della streak dai contatori Wordle migrati.
     * Solo se la streak condivisa non esiste ancora.
     * Idempotente: dopo la prima esecuzione il flag [StateKey.streakMigrated]
     * la rende un no-op. Da chiamare DOPO [run] (legge wordleStats migrato).
     */
    fun seedSharedStreak(store: StateStore) {
        if (store.load<Boolean>(StateKey.streakMigrated) == true) return
        if (store.load<SharedStreak>(StateKey.streak) == null) {
            val ws = store.load<ParolaStats>(StateKey.wordleStats)
            // Zero counters seed nothing; the flag below is still written.
            if (ws != null && (ws.streak > 0 || ws.maxStreak > 0)) {
                store.save(
                    SharedStreak(ws.streak, ws.maxStreak, ws.lastDay),
                    StateKey.streak,
                )
            }
        }
        // Written even when nothing was seeded, so stats that appear later never seed the streak.
        store.save(true, StateKey.streakMigrated)
    }
}
