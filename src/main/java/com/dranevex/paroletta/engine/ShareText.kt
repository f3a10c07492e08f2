/*
 * Builds the shareable result text for one game: a header with the one-based day number, level,
 * score and one lamp per extra hint, then one emoji row per guess scored by evalGuess against the
 * answer, then the url, all joined by newlines.
 */
package com.dranevex.paroletta.engine

import kotlin.math.max

// -----------------------------------------------------------------------------
// Testo condiviso stile Wordle.
// Emoji: 🟩 verde, 🟨 giallo, ⬛ nero; quelle fuori dal BMP come surrogate‑pair.
// -----------------------------------------------------------------------------

private const val GREEN: String = "\ud83d\udfe9"   // 🟩
private const val YELLOW: String = "\ud83d\udfe8"  // 🟨
private const val BLACK: String = "\u2b1b"    // ⬛
private const val LAMP: String = "\ud83d\udca1"    // 💡

fun Palestra.shareText(
    dayNum: Int,
    level: String,
    won: Boolean,
    guesses: List<String>,
    answer: String,
    extraHints: Int,
    url: String,
): String {
    val grid = guesses.map { w ->
        evalGuess(w, answer).joinToString("") {
            when (it) {
                TileState.CORRECT -> GREEN
                TileState.PRESENT -> YELLOW
                TileState.ABSENT -> BLACK
            }
        }
    }
    val lines = mutableListOf<String>()
    // A win shows the guess count, so four guesses give "4/6"; a loss always shows "X/6".
    val score = if (won) "${guesses.size}/6" else "X/6"
    val hintMark = LAMP.repeat(max(0, extraHints))
    val head = "Parola #${dayNum + 1} ($level) $score" + if (hintMark.isEmpty()) "" else " $hintMark"
    lines.add(head)
    lines.addAll(grid)
    lines.add(url)
    // Trim drops the trailing newline when url is empty.
    return lines.joinToString("\n").trim()
}
