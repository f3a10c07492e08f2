/*
 * Checks how the stats models fold a finished game into new values. ParolaStats and CategorieStats
 * update played, wins, distribution and streaks by day number, and SharedStreak counts consecutive
 * days of play. Each record or advanced call returns the updated stats, so the tests chain the
 * calls.
 */
package com.dranevex.paroletta.models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class StatsTest {
    @Test fun parolaStatsKeepTheStreakOnConsecutiveDaysAndResetItOnALoss() {
        val first = ParolaStats().record(won = true, guessCount = 3, beyondBaseline = 0, day = 10)
        val second = first.record(won = true, guessCount = 2, beyondBaseline = 1, day = 11)
        // Wins in 3 and in 2 guesses fill slots 2 and 1, so dist is indexed by guessCount minus
        // one. The single win with beyondBaseline 1 makes hinted 1.
        assertEquals(listOf(0, 1, 1, 0, 0, 0), second.dist)
        assertEquals(2, second.streak)
        assertEquals(1, second.hinted)
        val lost = second.record(won = false, guessCount = 6, beyondBaseline = 0, day = 12)
        // The loss resets the current streak to 0, while maxStreak keeps the 2 reached before it.
        assertEquals(0, lost.streak)
        assertEquals(2, lost.maxStreak)
        val afterGap = lost.record(won = true, guessCount = 4, beyondBaseline = 0, day = 20)
        // Day 20 does not follow day 12, so this win starts the streak again at 1; played and wins
        // still count every game.
        assertEquals(1, afterGap.streak)
        assertEquals(4, afterGap.played)
        assertEquals(3, afterGap.wins)
    }

    @Test fun categorieStatsCountPerfectWinsAndPutFourOrMoreMistakesInTheLastSlot() {
        val stats = CategorieStats().record(won = true, mistakes = 0, day = 3).record(won = false, mistakes = 7, day = 4)
        // The zero-mistake win goes in slot 0 and also counts as perfect. The seven-mistake loss
        // lands in the last slot, index 4.
        assertEquals(listOf(1, 0, 0, 0, 1), stats.dist)
        assertEquals(2, stats.played)
        assertEquals(1, stats.wins)
        assertEquals(1, stats.perfect)
        assertEquals(4, stats.lastDay)
    }

    @Test fun sharedStreakAdvancesOncePerDayAndLapsesAfterAMissedDay() {
        val one = SharedStreak().advanced(5)
        // Advancing a second time on the same day returns the very same instance.
        assertSame(one, one.advanced(5))
        val two = one.advanced(6)
        // The day after the last advance, value still reports the streak of 2. Once a day is
        // missed, it reports 0, and advancing on day 9 restarts current at 1 while max keeps 2.
        assertEquals(2, two.value(7))
        assertEquals(0, two.value(8))
        val restarted = two.advanced(9)
        assertEquals(1, restarted.current)
        assertEquals(2, restarted.max)
    }
}
