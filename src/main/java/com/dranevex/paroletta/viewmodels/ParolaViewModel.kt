/*
 * Runs a five-letter word puzzle with six guesses for one level and day, or a random practice
 * word. start loads the target from DataStore and restores saved daily progress from StateStore.
 * The typing calls edit `current`, and submit commits it, moving `phase` to Won or Lost. Daily
 * games are saved after each commit and each hint. On completion the stats and shared streak are
 * updated and the guesses are sent to DomandaService in the background. Compose state fields
 * expose all of this to the UI.
 */
package com.dranevex.paroletta.viewmodels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dranevex.paroletta.engine.CorpusEntry
import com.dranevex.paroletta.engine.HintLetter
import com.dranevex.paroletta.engine.Palestra
import com.dranevex.paroletta.engine.TileState
import com.dranevex.paroletta.engine.baselineHints
import com.dranevex.paroletta.engine.evalGuess
import com.dranevex.paroletta.engine.hintLetter
import com.dranevex.paroletta.engine.hintsBeyondBaseline
import com.dranevex.paroletta.engine.pickRandom
import com.dranevex.paroletta.engine.poolFor
import com.dranevex.paroletta.engine.sharedDailyWord
import com.dranevex.paroletta.engine.shareText
import com.dranevex.paroletta.models.ParolaDailyState
import com.dranevex.paroletta.models.ParolaStats
import com.dranevex.paroletta.models.SharedStreak
import com.dranevex.paroletta.services.AnalyticsEvent
import com.dranevex.paroletta.services.AnalyticsService
import com.dranevex.paroletta.services.DataStore
import com.dranevex.paroletta.services.DomandaService
import com.dranevex.paroletta.services.NoopAnalytics
import com.dranevex.paroletta.services.StateKey
import com.dranevex.paroletta.services.StateStore
import com.dranevex.paroletta.services.stateJson

import kotlin.math.max
import kotlin.random.Random

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * ViewModel for the Parola word game.
 */
class ParolaViewModel(
    private val dataStore: DataStore,
    private val stateStore: StateStore,
    private val analytics: AnalyticsService = NoopAnalytics(),
    private val domanda: DomandaService? = null,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {
    // Loading holds until start sets Playing or LoadFailed. Won and Lost are terminal; isDone
    // tests for them, and the input methods ignore calls outside Playing.
    sealed class Phase {
        data object Loading : Phase()
        data object Playing : Phase()
        data object Won : Phase()
        data object Lost : Phase()
        /**
         * Carries an Italian text plus its English version, the same pairing used by message and
         * messageEnglish.
         */
        data class LoadFailed(val message: String, val english: String) : Phase()
    }

    // ---- configuration ----
    var level: String by mutableStateOf("A2") ; private set
    var day: Int by mutableIntStateOf(0) ; private set
    var practice: Boolean by mutableStateOf(false) ; private set

    // Handle of the last corpus upload.
    var corpusWrite: Job? = null
        // Each submitCorpusGuesses launch replaces this handle, and every full start sets it back
        // to null.
        private set

    // ---- puzzle ----
    var phase: Phase by mutableStateOf(Phase.Loading) ; private set
    var entry: CorpusEntry? by mutableStateOf(null) ; private set // null until a word is loaded
    var guesses: List<String> by mutableStateOf(emptyList()) ; private set
    // Publicly settable, but tap, backspace and clearRow only change it while Playing, and submit
    // empties it after accepting a guess.
    var current: String by mutableStateOf("")
    // A guess not in the word list is held once; submitting the
    // same word again force-accepts it.
    var pendingUnknown: String? by mutableStateOf(null) ; private set

    // Editing the row disarms this without clearing pendingUnknown. If "xyzab" is held, a
    // backspace gives false, and retyping the final letter gives true again.
    val forceUnknownArmed: Boolean
        get() = pendingUnknown != null && pendingUnknown == current

    var message: String? by mutableStateOf(null) ; private set // Italian
    var messageEnglish: String? by mutableStateOf(null) ; private set

    // ---- hints this session ----
    var baseline: Int by mutableIntStateOf(0) ; private set
    // Starts at baseline and never drops below it. takeHint raises it one step at a time, up to 3.
    var hintLevel: Int by mutableIntStateOf(0) ; private set        // 0...3

    // Reset by each full start; durationMs measures from here.
    private var startedAt: Long = nowMs()

    val answer: String get() = entry?.w ?: ""
    val isDone: Boolean get() = phase == Phase.Won || phase == Phase.Lost
    // The number of hints taken beyond the level's baseline; it feeds stats, sharing and
    // analytics.
    val extraHints: Int get() = Palestra.hintsBeyondBaseline(hintLevel, baseline)
    /** True when the current puzzle already has guesses. */
    val resumed: Boolean get() = guesses.isNotEmpty()

    /** Evaluated tile states for each guess. */
    val evaluatedRows: List<List<TileState>> get() =
        guesses.map { Palestra.evalGuess(it, answer) }

    /** Best state each letter earned across guesses (absent < present < correct). */
    val keyStates: Map<Char, TileState> get() {
        // Letters are upgraded and never downgraded. If 'a' is ABSENT in guess 1 and PRESENT in
        // guess 2, it ends as PRESENT; once CORRECT, it stays CORRECT.
        val out = mutableMapOf<Char, TileState>()
        for (g in guesses) {
            val ev = Palestra.evalGuess(g, answer)
            // Each letter is paired with its own tile state, so a letter repeated within one guess
            // is checked once per position.
            for ((ch, st) in g.toList().zip(ev)) {
                val prev = out[ch]
                if (prev == null ||
                    (prev == TileState.ABSENT && st != TileState.ABSENT) ||
                    (prev == TileState.PRESENT && st == TileState.CORRECT)
                ) out[ch] = st
            }
        }
        return out
    }

    /** Applies a gloss preference without resetting the game. */
    private fun adoptGlossPreference(glossPref: Boolean?) {
        baseline = Palestra.baselineHints(level, glossPref)
        // max keeps hints already taken. If the baseline falls from 2 to 0, hintLevel stays 2; if
        // it rises from 1 to 2, hintLevel becomes 2.
        hintLevel = max(hintLevel, baseline)
    }

    /** Start (or restore) a game for a level and day. */
    fun start(level: String, day: Int, glossPref: Boolean?, practice: Boolean = false) {
        // Repeated calls must not reset a daily game in progress.
        // A gloss change still applies.
        if (!practice &&
                running == Triple(level, day, practice) &&
                (phase == Phase.Playing || isDone)) {
            // A practice start always reloads. A daily start for the same level, day and mode
            // reloads only if the phase is Loading or LoadFailed, so a failed load can be retried.
            adoptGlossPreference(glossPref)
            return
        }

        // Recorded before loading, so even a failed attempt counts as the running game for the
        // guard above.
        running = Triple(level, day, practice)
        this.level = level; this.day = day; this.practice = practice
        corpusWrite = null
        message = null; messageEnglish = null
        // Clears every trace of the previous game before the target is known, so a failed load
        // leaves an empty board.
        pendingUnknown = null; current = ""; guesses = emptyList()
        startedAt = nowMs()

        val target = try {
            // The corpus is always read for Palestra.sharedBand, whatever the level. Here the
            // level only shapes the hint baseline, the share text and analytics.
            val corpus = dataStore.corpus(Palestra.sharedBand)
            val calendar = dataStore.dailyCalendar()
            if (practice) {
                // Practice draws from a random source, so repeated practice starts can give
                // different words.
                Palestra.pickRandom(Palestra.poolFor(corpus, Palestra.sharedBand, 5)) { Random.nextDouble() }
            } else {
                // Daily play picks the day's word from the corpus and the calendar.
                Palestra.sharedDailyWord(corpus, day, calendar)
            }
        } catch (e: Exception) {
            phase = Phase.LoadFailed(
                "Impossibile caricare le parole. Riprova più tardi.",
                "Could not load the words. Try again later.",
            )
            analytics.capture(AnalyticsEvent.CorpusLoadFailed(level, e.toString()))
            return
        }
        // A loaded corpus that yields no word for this day fails the same way as a load error, but
        // with a different analytics reason.
        if (target == null) {
            // No valid Parola word is available.
            // Fail gracefully instead of crashing.
            phase = Phase.LoadFailed(
                "La parola di oggi non è disponibile. Riprova più tardi.",
                "Today's word is not available. Try again later.",
            )
            analytics.capture(AnalyticsEvent.CorpusLoadFailed(level, "scheduled word missing"))
            return
        }
        entry = target
        baseline = Palestra.baselineHints(level, glossPref)
        // Hints start at the baseline, before any saved progress can raise them.
        hintLevel = baseline
        phase = Phase.Playing

        // Restore persisted progress (daily only; practice never persists).
        if (!practice) {
            @Suppress("TooGenericExceptionCaught", "SwallowedException")
            val data = stateStore.loadRaw(StateKey.wordleDaily)?.let {
                // Unreadable saved JSON becomes null and is treated as no saved progress.
                try { stateJson.decodeFromString(ParolaDailyState.serializer(), it) } catch (e: Exception) { null }
            }
            // Saved progress from another day is ignored here and overwritten by the next persist.
            if (data != null && data.day == day) {
                guesses = data.guesses
                hintLevel = max(baseline, data.hints)
                // Restoring a finished game sets its terminal phase, so the typing and submit
                // guards reject any further input.
                if (data.done) phase = if (data.won) Phase.Won else Phase.Lost
            }
        }
        // Fires on arrival at the game: fresh, resumed, or already
        // finished.
        analytics.capture(AnalyticsEvent.PuzzleStarted(
            game = "parola",
            mode = if (practice) "practice" else "daily",
            dayNumber = day, resumed = resumed && !isDone, alreadyDone = isDone,
        ))
    }

    // MARK: Typing

    /** Type a letter (lowercase) into the current row. */
    fun tap(letter: Char) {
        if (phase != Phase.Playing) return
        if (current.length >= 5) return
        // Uppercase and non-Latin characters are dropped, so callers must lowercase letters first.
        if (letter !in 'a'..'z') return
        current += letter
        // Any edit clears the feedback message from the previous submit.
        message = null; messageEnglish = null
    }

    fun backspace() {
        if (phase != Phase.Playing) return
        if (current.isEmpty()) return
        current = current.dropLast(1)
        message = null; messageEnglish = null
    }

    /** Clears the whole current row. */
    fun clearRow() {
        if (phase != Phase.Playing) return
        if (current.isEmpty()) return
        current = ""
        message = null; messageEnglish = null
    }

    /**
     * Submit the current guess.
     */
    fun submit() {
        if (phase != Phase.Playing) return
        val e = entry ?: return
        // Too-short rows are rejected without touching pendingUnknown or the guess list.
        if (current.length != 5) {
            message = "Servono cinque lettere."
            messageEnglish = "Five letters needed."
            analytics.capture(AnalyticsEvent.GuessRejected("too_short", false, guesses.size + 1))
            return
        }
        val g = current
        // A guess in the valid list is always accepted; one not in the
        // list is held ONCE first, and submitting the same word again
        // force-accepts it.
        val listed = @Suppress("SwallowedException") try {
            dataStore.guesses().contains(g)
        } catch (e: Exception) { true }
        // The answer itself is always accepted, even if it is missing from the guess list.
        // Force-accepting needs the same word submitted twice in a row while it is still held.
        val forced = !listed && g != e.w && pendingUnknown == g
        if (!listed && g != e.w && !forced) {
            // Holding a new word replaces any earlier held word, so only the latest unknown guess
            // can be forced.
            pendingUnknown = g
            message = "Non conosco \"${g.uppercase()}\". Premi ancora invio per usarla."
            messageEnglish = "Not in our word list. Tap to use it anyway."
            analytics.capture(AnalyticsEvent.GuessRejected("unknown_word", true, guesses.size + 1))
            return
        }
        pendingUnknown = null
        message = null; messageEnglish = null
        guesses = guesses + g
        current = ""

        // The win check comes first, so a correct sixth guess counts as a win rather than a loss.
        if (g == e.w) phase = Phase.Won
        else if (guesses.size >= 6) phase = Phase.Lost

        // Fires on every commit, daily and practice.
        analytics.capture(AnalyticsEvent.GuessSubmitted(
            guessIndex = guesses.size,
            outcome = when (phase) {
                Phase.Won -> "win"
                Phase.Lost -> "loss"
                else -> "continue"
            },
            forcedUnknownWord = forced,
        ))
        // Progress is saved before the completion bookkeeping, so the stored daily state already
        // shows the game as done.
        persist()
        if (isDone) recordCompletion()
    }

    // MARK: Hints ladder

    val canTakeHint: Boolean get() = phase == Phase.Playing && hintLevel < 3

    /** Level 1: the example sentence; level 2 adds its translation. */
    val sentenceHint: Pair<String, String?>?
        get() {
            // Once the game is finished, the sentence and its translation are shown whatever hint
            // level was reached.
            if (hintLevel < 1 && !isDone) return null
            val e = entry ?: return null
            return e.it to (if (hintLevel >= 2 || isDone) e.ite else null)
        }

    /** Level 2: the English gloss, with part of speech and base form. */
    val glossText: String?
        get() {
            if (hintLevel < 2 && !isDone) return null
            val e = entry ?: return null
            // With pos "noun", en "house" and of "casa", the result is "noun house (forma di
            // casa)".
            val base = e.en.let { if (e.pos != null) "${e.pos} $it" else it }
            return if (e.of != null) "$base (forma di ${e.of})" else base
        }

    /** Level 3: a letter of the answer. */
    val letterHint: HintLetter?
        get() = if (hintLevel >= 3 && phase == Phase.Playing) {
            // Shown only while Playing; unlike the other hints, it is hidden once the game ends.
            Palestra.hintLetter(answer, guesses)
        } else null

    fun takeHint() {
        if (!canTakeHint) return
        hintLevel += 1
        // The second value is true only for hints above the baseline, which are the ones counted
        // in extraHints.
        analytics.capture(AnalyticsEvent.HintTaken(hintLevel, hintLevel > baseline, guesses.size))
        persist()
    }

    // MARK: Share (daily only)

    val shareString: String?
        get() = if (isDone && !practice) Palestra.shareText(
            dayNum = day, level = level, won = phase == Phase.Won, guesses = guesses,
            answer = answer, extraHints = extraHints,
            url = shareUrl,
        ) else null

    // MARK: Persistence + stats

    private fun persist() {
        // Practice games are never written, so they can't overwrite the saved daily state.
        if (practice) return
        val state = ParolaDailyState(day, guesses, isDone, phase == Phase.Won, hintLevel)
        stateStore.saveRaw(StateKey.wordleDaily, stateJson.encodeToString(ParolaDailyState.serializer(), state))
    }

    // Reads the stored shared streak as of the current day. If it is missing or unreadable, a
    // default SharedStreak is used.
    private val sharedStreak: Int
        get() {
            val sh = stateStore.loadRaw(StateKey.streak)?.let {
                @Suppress("TooGenericExceptionCaught", "SwallowedException")
                try { stateJson.decodeFromString(SharedStreak.serializer(), it) } catch (e: Exception) { null }
            } ?: SharedStreak()
            return sh.value(day)
        }

    private fun recordCompletion() {
        // Stats are loaded even for practice, so the completion event can report daysPlayed and
        // streak from stored values.
        var st = stateStore.loadRaw(StateKey.wordleStats)?.let {
            @Suppress("TooGenericExceptionCaught", "SwallowedException")
            try { stateJson.decodeFromString(ParolaStats.serializer(), it) } catch (e: Exception) { null }
        } ?: ParolaStats()
        // Practice plays are unrecorded.
        if (!practice) {
            // Records the outcome, guess count and hints beyond baseline against the day.
            st = st.record(phase == Phase.Won, guessCount = guesses.size, beyondBaseline = extraHints, day = day)
            stateStore.saveRaw(StateKey.wordleStats, stateJson.encodeToString(ParolaStats.serializer(), st))
            // Feed the SHARED streak on a daily win.
            if (phase == Phase.Won) {
                val sh = stateStore.loadRaw(StateKey.streak)?.let {
                    @Suppress("TooGenericExceptionCaught", "SwallowedException")
                    try { stateJson.decodeFromString(SharedStreak.serializer(), it) } catch (e: Exception) { null }
                } ?: SharedStreak()
                // Only a daily win advances the shared streak; a loss leaves it as stored.
                val advanced = sh.advanced(day)
                stateStore.saveRaw(StateKey.streak, stateJson.encodeToString(SharedStreak.serializer(), advanced))
            }
        }
        // Completion event for every finished game.
        analytics.capture(AnalyticsEvent.PuzzleCompleted(
            game = "parola",
            mode = if (practice) "practice" else "daily",
            outcome = if (phase == Phase.Won) "win" else "loss",
            guesses = guesses.size,
            hintsUsed = hintLevel,
            hintsBeyondBaseline = extraHints,
            durationMs = durationMs,
            dayNumber = day,
            wordLevel = entry?.lv ?: level,
            daysPlayed = st.played,
            streak = if (practice) st.streak else sharedStreak,
        ))
        // Practice games are not sent to the shared corpus.
        if (!practice) submitCorpusGuesses()
    }
    // A finished daily game's guess list goes to the shared Domanda
    // corpus, best-effort.
    private fun submitCorpusGuesses() {
        val d = domanda ?: return
        val word = entry?.w ?: return
        // The values are copied before launching, so a later start that changes day, guesses or
        // level can't alter what is submitted.
        val snapshotDay = day
        val snapshotGuesses = guesses
        val snapshotLevel = level
        corpusWrite = viewModelScope.launch {
            try {
                d.submitGuesses(snapshotDay, snapshotGuesses, word, snapshotLevel)
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so cancelling viewModelScope stops the upload instead
                // of logging it as a failed write.
                throw e
            } catch (e: Exception) {
                // A failed upload is only recorded in analytics; the finished game and its stats
                // are unaffected.
                analytics.capture(AnalyticsEvent.CorpusWriteFailed(snapshotDay, e.toString()))
            }
        }
    }

    // Milliseconds since the last full start, converted to Int.
    val durationMs: Int get() = (nowMs() - startedAt).toInt()

    // The level, day and practice flag of the last start call, compared by the repeat guard in
    // start.
    private var running: Triple<String, Int, Boolean>? = null

    companion object {
        /**
         * Passed to shareText as the link in the daily share message.
         */
        const val shareUrl = "https://wordgame.example/?s=grid"
    }
}
