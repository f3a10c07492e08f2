package com.dranevex.paroletta.models

import kotlinx.serialization.Serializable

/** Statistiche storiche di una categoria. dist[i] = partite chiuse con i errori (l'ultimo valore raccoglie 4 o più). */
@Serializable
data class CategorieStats(
    val played: Int = 0,
    val wins: Int = 0,
    val perfect: Int = 0,
    val dist: List<Int> = listOf(0, 0, 0, 0, 0),
    val lastDay: Int = -1,
) {
    fun record(won: Boolean, mistakes: Int, day: Int): CategorieStats {
        // Copied so this instance stays unchanged.
        val nd = dist.toMutableList()
        // Negatives count in slot 0, four or more in slot 4; needs dist of five entries.
        nd[mistakes.coerceIn(0, 4)] += 1
        return copy(
            played = played + 1,
            wins = wins + if (won) 1 else 0,
            perfect = perfect + if (won && mistakes == 0) 1 else 0,
            dist = nd,
            lastDay = day,
        )
    }
}
