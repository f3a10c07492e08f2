package com.dranevex.paroletta.engine

/** Baseline hint count for a level / gloss pref. */
fun Palestra.baselineHints(level: String, glossPref: Boolean?): Int = when {
    // An explicit preference overrides the level default.
    glossPref == true -> 1
    glossPref == false -> 0
    else -> if (Palestra.levelIndex(level) <= 1) 1 else 0 // A1/A2 default on, else off
}

/**
 * A not-yet-green position whose letter the user can be handed:
 * the first position still not CORRECT; null if every position is already green.
 */
fun Palestra.hintLetter(answer: String, guesses: List<String>): HintLetter? {
    // A position counts as green if any guess hit it, even when a later guess missed it.
    val green = HashSet<Int>()
    guesses.forEach { g ->
        evalGuess(g, answer).forEachIndexed { i, s -> if (s == TileState.CORRECT) green.add(i) }
    }
    for (i in answer.indices) if (i !in green) return HintLetter(i, answer[i].toString())
    return null
}

/** How many hints were used beyond the free baseline (never negative). */
fun Palestra.hintsBeyondBaseline(hintLevel: Int, baseline: Int): Int = maxOf(0, hintLevel - baseline)
