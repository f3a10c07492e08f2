/*
 * Robolectric tests of ParolaViewModel on the real FileDataStore, fed from the bundled asset
 * snapshot, and on the real PreferencesStateStore, with no UI. game() builds a fresh view model on
 * the same two stores, so a second instance shows what the first one saved. play() taps each
 * letter of a word and submits it. Days are plain integers: today is 40, and today + 1 and today +
 * 2 give each case its own day.
 */
package com.dranevex.paroletta.viewmodels

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dranevex.paroletta.engine.Palestra
import com.dranevex.paroletta.engine.poolFor
import com.dranevex.paroletta.models.ParolaStats
import com.dranevex.paroletta.models.SharedStreak
import com.dranevex.paroletta.services.AssetSnapshotSource
import com.dranevex.paroletta.services.FileDataStore
import com.dranevex.paroletta.services.PreferencesStateStore
import com.dranevex.paroletta.services.load
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ParolaViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val root = FileDataStore.defaultInstallRoot(context)
    private val data = FileDataStore(AssetSnapshotSource(context), root)
    private val state = PreferencesStateStore(context)
    private val today = 40

    private fun game() = ParolaViewModel(data, state)

    private fun ParolaViewModel.play(word: String) {
        word.forEach { tap(it) }
        submit()
    }

    /**
     * The test takes one hint, makes one wrong guess (picking "acqua" when the answer is "libro",
     * so the guess always differs) and then guesses the answer. A new instance on the same day
     * must restore the win, the guesses, the hint level and the share text. The stored stats and
     * streak must each count the day once.
     */
    @Test fun aFinishedDayIsRestoredOnRestartAndCountedOnce() {
        val first = game().apply { start("B1", today, null) }
        first.takeHint()
        first.play(if (first.answer == "libro") "acqua" else "libro")
        first.play(first.answer)
        assertEquals(ParolaViewModel.Phase.Won, first.phase)

        val again = game().apply { start("B1", today, null) }
        assertEquals(ParolaViewModel.Phase.Won, again.phase)
        assertEquals(first.guesses, again.guesses)
        assertEquals(1, again.hintLevel)
        assertEquals(first.shareString, again.shareString)
        assertEquals(1, state.load<ParolaStats>("palestra.v2.wordle.stats")!!.played)
        assertEquals(1, state.load<SharedStreak>("palestra.v2.streak")!!.current)
    }

    /**
     * The first hint gives only the Italian sentence, the second adds its "ite" form and an
     * English gloss, and the third reveals the letter at index 0 and ends the hints. At A2 the
     * baseline is already 1, so the one hint taken goes past it and puts the hint marker after
     * "1/6" on the share text's first line.
     */
    @Test fun hintsWalkTheLadderAndOnlyThoseBeyondTheBaselineCount() {
        val b1 = game().apply { start("B1", today, null) }
        assertNull(b1.sentenceHint)
        b1.takeHint()
        assertEquals(b1.entry!!.it to null, b1.sentenceHint)
        assertNull(b1.glossText)
        b1.takeHint()
        assertEquals(b1.entry!!.ite, b1.sentenceHint!!.second)
        assertTrue(b1.glossText!!.endsWith(b1.entry!!.en))
        b1.takeHint()
        assertEquals(0, b1.letterHint!!.index)
        assertFalse(b1.canTakeHint)

        val sempre = game().apply { start("B1", today + 1, glossPref = true) }
        assertEquals(sempre.entry!!.it to null, sempre.sentenceHint)
        val a2 = game().apply { start("A2", today + 2, null) }
        assertEquals(1, a2.baseline)
        a2.takeHint()
        a2.play(a2.answer)
        assertTrue(a2.shareString!!.lines().first().endsWith("1/6 \ud83d\udca1"))
    }

    /**
     * Calling start again on the same day keeps the single guess, while the new gloss preference
     * raises the baseline, and with it the hint level, to 1.
     */
    @Test fun aRunningGameKeepsItsGuessesAndTakesANewGlossPreference() {
        val vm = game().apply { start("B1", today, null) }
        vm.play(if (vm.answer == "libro") "acqua" else "libro")
        vm.start("B1", today, glossPref = true)
        assertEquals(1, vm.guesses.size)
        assertEquals(1, vm.baseline)
        assertEquals(1, vm.hintLevel)
    }

    /**
     * Practice draws its word from the A2 pool that Palestra.poolFor builds, and a win leaves no
     * share text and writes neither the daily record nor the stats key.
     */
    @Test fun practicePlaysARandomA2WordAndSavesNothing() {
        val vm = game().apply { start("A2", today, null, practice = true) }
        assertTrue(vm.entry!! in Palestra.poolFor(data.corpus("A2"), "A2", 5))
        vm.play(vm.answer)
        assertEquals(ParolaViewModel.Phase.Won, vm.phase)
        assertNull(vm.shareString)
        assertNull(state.loadRaw("palestra.v2.wordle.daily"))
        assertNull(state.loadRaw("palestra.v2.wordle.stats"))
    }

    /**
     * A copy of the bundled manifest gets a different built value, next to a calendar whose only
     * answer is not in the corpus. A view model on a new FileDataStore over that root must then
     * report LoadFailed.
     */
    @Test fun aScheduledWordMissingFromTheCorpusFailsTheDay() {
        File(root, "data/calendar").mkdirs()
        File(root, "data/manifest.json").writeText(
            context.assets.open("Snapshot/data/manifest.json").use { it.readBytes().decodeToString() }
                .replace(Regex("\"built\": \"[^\"]*\""), "\"built\": \"2099-01-01\""),
        )
        File(root, "data/calendar/daily.json").writeText("""{"version":1,"level":"A2","epoch":"2026-07-31","answers":["xxxxx"]}""")
        val vm = ParolaViewModel(FileDataStore(AssetSnapshotSource(context), root), state).apply { start("A2", today, null) }
        assertTrue(vm.phase is ParolaViewModel.Phase.LoadFailed)
    }
}
