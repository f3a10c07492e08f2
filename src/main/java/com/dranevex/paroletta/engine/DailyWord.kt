package com.dranevex.paroletta.engine

/** Candidates for [level] at the given [length] (default: 4 to 10 letters; daily uses 5). */
fun Palestra.poolFor(entries: List<CorpusEntry>, level: String, length: Int? = null): List<CorpusEntry> {
    val allowed = levelsUpTo(level).toSet()
    return entries.filter { w ->
        w.lv != null && w.lv in allowed && if (length != null) w.w.length == length else w.w.length in 4..10
    }
}

/** Deterministic daily pick: shuffle the sorted pool with a seed hashed from [salt]. */
fun Palestra.pickDaily(pool: List<CorpusEntry>, dayNum: Int, salt: String): CorpusEntry {
    // Sorting first makes the pick independent of the order entries arrive in.
    val sorted = pool.sortedBy { it.w }
    val rnd = seededShuffle(sorted, hashString(salt))
    // Double modulo keeps the index in range for negative day numbers: dayNum -3 with 10 words
    // gives -3, then 7.
    return rnd[(((dayNum % rnd.size) + rnd.size) % rnd.size)]
}

/**
 * Level-specific length-5 daily word for the app daily hub.
 * A word scheduled by [calendar] for [dayNum] takes precedence.
 */
fun Palestra.dailyWord(entries: List<CorpusEntry>, level: String, dayNum: Int, calendar: PuzzleCalendar?): CorpusEntry? {
    if (calendar != null) {
        val scheduled = scheduledWord(calendar.answers, dayNum)
        // A scheduled word missing from entries yields null instead of falling back to the pool.
        if (scheduled != null) return byWord(entries)[scheduled]
    }
    val pool = poolFor(entries, level, length = 5)
    if (pool.isEmpty()) return null
    return pickDaily(pool, dayNum, "parola-$level")
}

/** Shared daily word for the given [dayNum], drawn at level A2. */
fun Palestra.sharedDailyWord(entries: List<CorpusEntry>, dayNum: Int, calendar: PuzzleCalendar?): CorpusEntry? =
    dailyWord(entries, sharedBand, dayNum, calendar)

/** Random pick using a caller-supplied uniform [0,1) draw. */
fun Palestra.pickRandom(pool: List<CorpusEntry>, random: () -> Double): CorpusEntry? {
    if (pool.isEmpty()) return null
    // The draw must stay below 1.0, or the index runs past the end.
    return pool[(random() * pool.size).toInt()]
}
