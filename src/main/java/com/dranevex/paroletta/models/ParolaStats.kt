package com.dranevex.paroletta.models

import kotlinx.serialization.Serializable

/** Lifetime quiz statistics. */
@Serializable
data class ParolaStats(
    val played: Int = 0,
    val wins: Int = 0,
    val streak: Int = 0,
    val maxStreak: Int = 0,
    /** Guess distribution: index = guesses used - 1 (1-6 guesses). */
    val dist: List<Int> = List(6) { 0 },
    /** Quizzes finished with a positive beyondBaseline. */
    val hinted: Int = 0,
    /** Last counted day; -1 = none yet. */
    val lastDay: Int = -1,
) {
    /** Pure: the new stats after finishing a quiz on [day]. */
    fun record(won: Boolean, guessCount: Int, beyondBaseline: Int, day: Int): ParolaStats {
        var newStreak = streak
        var newWins = wins
        val d = dist.toMutableList()
        if (won) {
            newWins += 1
            // A win with a guess count outside 1..6 still adds to wins but to no distribution
            // bucket.
            if (guessCount in 1..6) d[guessCount - 1] += 1
            // The streak continues when the last counted day is yesterday or today, so a second
            // win on the same day adds one again.
            newStreak = if (lastDay == day - 1 || lastDay == day) streak + 1 else 1
        } else {
            newStreak = 0
        }
        return copy(
            played = played + 1,
            wins = newWins,
            streak = newStreak,
            maxStreak = maxOf(maxStreak, newStreak),
            dist = d,
            hinted = hinted + if (beyondBaseline > 0) 1 else 0,
            lastDay = day,
        )
    }
}
