package com.dranevex.paroletta.services

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.dranevex.paroletta.engine.Palestra
import com.dranevex.paroletta.engine.dayNumber
import java.time.LocalDate

/**
 * Tracks the current Palestra day number. A value read once at app open would go stale if the
 * app stays open across midnight; [refresh] re-reads the current day from [clock] and, if it
 * changed, replaces the value so Compose recomposes.
 */
class DayTracker(private val clock: () -> LocalDate = { LocalDate.now() }) {
    var day by mutableIntStateOf(Palestra.dayNumber(clock()))
        private set

    /** Re-reads the current day; returns true if it changed. */
    fun refresh(): Boolean {
        val current = Palestra.dayNumber(clock())
        if (current == day) return false
        day = current
        return true
    }
}
