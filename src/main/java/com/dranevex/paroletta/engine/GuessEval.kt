package com.dranevex.paroletta.engine

/**
 * Wordle two-pass guess scoring with duplicate-letter handling.
 *
 * Pass 1: mark CORRECT where guess[i] == answer[i].
 * Pass 2: absent-pool counting for remaining letters; mark PRESENT where a letter
 *         still has absent-pool slots.
 */
fun Palestra.evalGuess(guess: String, answer: String): List<TileState> {
    val g = guess.toCharArray()
    val a = answer.toCharArray()
    val len = a.size
    val states = MutableList(len) { TileState.ABSENT }
    val absent = mutableMapOf<Char, Int>()
    // Pass 1: CORRECT + absent pool
    for (i in 0 until len) {
        // Tiles past a short guess stay ABSENT; extra guess letters are ignored.
        if (i < g.size && g[i] == a[i]) {
            states[i] = TileState.CORRECT
        } else {
            // Only unmatched answer letters are counted, so a repeated guess letter is marked
            // PRESENT no more times than the answer still holds it.
            absent[a[i]] = (absent[a[i]] ?: 0) + 1
        }
    }
    // Pass 2: PRESENT
    for (i in 0 until len) {
        if (states[i] == TileState.CORRECT) continue
        val c = if (i < g.size) g[i] else continue
        if ((absent[c] ?: 0) > 0) {
            states[i] = TileState.PRESENT
            absent[c] = absent[c]!! - 1
        }
    }
    return states
}
