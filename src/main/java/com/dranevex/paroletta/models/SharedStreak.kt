package com.dranevex.paroletta.models

import kotlinx.serialization.Serializable

/** Shared daily quiz streak. */
@Serializable
data class SharedStreak(
    val current: Int = 0,
    val max: Int = 0,
    val lastDay: Int = -1,
) {
    /** The current streak as of [today]; 0 once a whole day has been missed. */
    fun value(today: Int): Int =
        if (lastDay == today || lastDay == today - 1) current else 0

    /** Advance by one, at most once per day. Pure. */
    fun advanced(today: Int): SharedStreak {
        // Repeat calls on the same day return the streak unchanged.
        if (lastDay == today) return this
        // With lastDay 4, today 5 and current 3, the streak becomes 4. Any larger gap restarts it
        // at 1.
        val next = if (lastDay == today - 1) current + 1 else 1
        return copy(current = next, max = maxOf(max, next), lastDay = today)
    }
}
