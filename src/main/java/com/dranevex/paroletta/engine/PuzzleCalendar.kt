package com.dranevex.paroletta.engine

import kotlinx.serialization.Serializable

/** The answer calendar for a level. */
@Serializable
data class PuzzleCalendar(
    val version: Int,
    val level: String,
    val epoch: String,
    val answers: List<String>,
    val cross: List<String> = emptyList(),
    val band: String? = null,
)

/** Pick the scheduled word for a set at a given day number (wraps, also for negative days). */
fun Palestra.scheduledWord(answers: List<String>, dayNum: Int): String? {
    /**
     * This also prevents a modulo by zero below.
     */
    if (answers.isEmpty()) return null
    val n = answers.size
    /**
     * Kotlin % keeps the dividend's sign, so adding n maps negatives into range: day -1 with 5
     * answers gives index 4.
     */
    return answers[((dayNum % n) + n) % n]
}

/** Index a corpus by its word. */
fun Palestra.byWord(entries: List<CorpusEntry>): Map<String, CorpusEntry> =
    entries.associateBy { it.w }
