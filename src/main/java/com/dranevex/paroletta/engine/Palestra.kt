package com.dranevex.paroletta.engine

/** Shared constants and level helpers for the puzzle engine. */
object Palestra {
    /** The epoch the calendar counts from. */
    const val epoch = "2026-07-31"

    /** Levels, easiest first. */
    val levels: List<String> = listOf("A1", "A2", "B1", "B2", "C1", "C2")

    /** Band used for the shared board. */
    const val sharedBand = "A2"

    /** Key of the shared board. */
    const val sharedKey = "shared"

    /** Max optional hint letters per puzzle. */
    const val maxHints = 3

    /** Position of [level] in [levels]; unknown levels count as A2. */
    fun levelIndex(level: String): Int = levels.indexOf(level).let { if (it >= 0) it else 1 }
    /** A level plus all easier ones. */
    fun levelsUpTo(level: String): List<String> = levels.subList(0, levelIndex(level) + 1)
}
