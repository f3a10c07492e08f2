package com.dranevex.paroletta.services

import com.dranevex.paroletta.engine.Palestra

/** The levels the settings offer, easiest first (the same as [Palestra.levels]). */
enum class Level {
    A1, A2, B1, B2, C1, C2;

    val label: String get() = name

    companion object {
        val allCases: List<Level> = Palestra.levels.map { valueOf(it) }
    }
}
