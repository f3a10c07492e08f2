/*
 * Runs one daily word-grouping round. start loads the schedule and grids, picks today's grid by
 * day number, and either resumes a saved state for that day or begins a fresh one. tap builds a
 * selection of up to four words, and tryGroup checks it, records the attempt and either a solved
 * key or a mistake, and ends the round at four solved groups or at the lives limit. Each change to
 * the round state is written through persist, so a restart resumes mid-play. On completion,
 * recordCompletion updates stats and the shared streak once per day, reports analytics and submits
 * the round to the evidence service when one is supplied.
 */
package com.dranevex.paroletta.viewmodels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dranevex.paroletta.engine.CategorieGrid
import com.dranevex.paroletta.engine.CategorieGroup
import com.dranevex.paroletta.engine.CategorieOutcome
import com.dranevex.paroletta.engine.Palestra
import com.dranevex.paroletta.engine.categorieBoard
import com.dranevex.paroletta.engine.categorieDayNumber
import com.dranevex.paroletta.engine.categorieEval
import com.dranevex.paroletta.engine.categorieGrid
import com.dranevex.paroletta.engine.categorieShareText
import com.dranevex.paroletta.engine.scheduledGrid
import com.dranevex.paroletta.models.CategorieDailyState
import com.dranevex.paroletta.models.CategorieSeen
import com.dranevex.paroletta.models.CategorieStats
import com.dranevex.paroletta.models.SharedStreak
import com.dranevex.paroletta.services.AnalyticsEvent
import com.dranevex.paroletta.services.AnalyticsService
import com.dranevex.paroletta.services.DataStore
import com.dranevex.paroletta.services.DomandaService
import com.dranevex.paroletta.services.NoopAnalytics
import com.dranevex.paroletta.services.StateKey
import com.dranevex.paroletta.services.StateStore
import com.dranevex.paroletta.services.stateJson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import java.time.LocalDate

/**
 * nowMs is the only clock used, for the round's start time and its duration. When domanda is null,
 * completed rounds are not submitted.
 */
class CategorieViewModel(
    private val dataStore: DataStore,
    private val stateStore: StateStore,
    private val analytics: AnalyticsService = NoopAnalytics(),
    private val domanda: DomandaService? = null,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {

    companion object {
        /**
         * The round is lost when mistakes reach this count, so the fourth wrong attempt sets
         * mistakes to 4 and phase to Lost.
         */
        const val lives = 4
        const val shareUrl = "https://wordgame.example/?s=cat"
    }

    // Loading lasts until start succeeds. Unavailable covers unreadable data or a day before the
    // epoch. LoadFailed carries Italian and English text. Won and Lost are the phases isDone
    // treats as terminal.
    sealed class Phase {
        data object Loading : Phase()
        data object Unavailable : Phase()
        data class LoadFailed(val message: String, val english: String) : Phase()
        data object Playing : Phase()
        data object Won : Phase()
        data object Lost : Phase()
    }

    // Day number of the grid last set up by start. start uses it to avoid resetting a round
    // already in play.
    private var running: Int? = null
    // Reset by start. recordCompletion measures the round's duration from it.
    private var startedAt: Long = nowMs()

    var phase: Phase by mutableStateOf(Phase.Loading)
        private set
    var level: String by mutableStateOf("A2")
        private set
    var day: Int by mutableIntStateOf(0)
        private set
    var streakDay: Int by mutableIntStateOf(0)
        private set
    var grid: CategorieGrid? by mutableStateOf(null)
        private set
    var state: CategorieDailyState by mutableStateOf(CategorieDailyState(day = 0))
        private set
    var selection: List<String> by mutableStateOf(emptyList())
        private set
    var message: String? by mutableStateOf(null)
        private set
    // Increases on every wrong or one-away attempt and is never reset, so its value changes even
    // when the same message repeats.
    var wrongTicks: Int by mutableIntStateOf(0)
        private set

    val isDone: Boolean get() = phase == Phase.Won || phase == Phase.Lost
    val mistakes: Int get() = state.mistakes

    val solvedGroups: List<CategorieGroup>
        get() {
            val g = grid ?: return emptyList()
            // Keeps the order in which groups were solved. A key with no matching group in the
            // grid is dropped.
            return state.solved.mapNotNull { key -> g.groups.firstOrNull { it.key == key } }
        }

    /** Solved groups plus, once the round is done, the unsolved ones by difficulty. */
    val revealedGroups: List<CategorieGroup>
        get() {
            val g = grid ?: return solvedGroups
            if (!isDone) return solvedGroups
            val solved = state.solved.toSet()
            // After a finished round, unsolved groups follow the solved ones, easiest difficulty
            // first.
            val unsolved = g.groups.filter { it.key !in solved }.sortedBy { it.difficulty }
            return solvedGroups + unsolved
        }

    val board: List<String>
        get() {
            val g = grid ?: return emptyList()
            if (isDone) return emptyList()
            val solvedWords = solvedGroups.flatMap { it.words }.toSet()
            // The layout depends on the grid, day and state.shuffles. Because shuffles is
            // persisted, a resumed round computes the same order. Words from solved groups are
            // then removed.
            return Palestra.categorieBoard(g, day, state.shuffles).filterNot { it in solvedWords }
        }

    val canTry: Boolean get() = phase == Phase.Playing && selection.size == 4
    // With exactly four words left, shuffling is disabled.
    val canShuffle: Boolean get() = phase == Phase.Playing && board.size > 4

    // True only when the stored value decodes to true. Missing or malformed data counts as false.
    val seenRules: Boolean
        get() = stateStore.loadRaw(StateKey.categorieSeenRules)
            ?.let { runCatching { stateJson.decodeFromString<Boolean>(it) }.getOrNull() } == true

    val sharedStreak: Int
        get() {
            // Missing or undecodable streak data falls back to a default SharedStreak.
            val s = stateStore.loadRaw(StateKey.streak)
                ?.let { runCatching { stateJson.decodeFromString(SharedStreak.serializer(), it) }.getOrNull() }
                ?: SharedStreak()
            return s.value(streakDay)
        }

    fun start(level: String, streakDay: Int, today: LocalDate) {
        this.level = level
        this.streakDay = streakDay
        // Any exception while reading the schedule or grids ends start with Unavailable, leaving
        // running, grid and state untouched.
        val schedule = runCatching { dataStore.categorieSchedule() }
            .getOrElse { phase = Phase.Unavailable; return }
        val grids = runCatching { dataStore.categorieGrids() }
            .getOrElse { phase = Phase.Unavailable; return }
        val n = Palestra.categorieDayNumber(today, schedule.epoch)
        // A negative day number, meaning today is before the schedule epoch, is treated as
        // unavailable.
        if (n < 0) { phase = Phase.Unavailable; return }
        val todayGrid = Palestra.categorieGrid(grids.grids, Palestra.scheduledGrid(schedule, n))
        if (todayGrid == null) {
            phase = Phase.LoadFailed("La griglia di oggi non è disponibile. Riprova più tardi.",
                "Today's grid is not available. Try again later.")
            analytics.capture(AnalyticsEvent.CorpusLoadFailed(level = level, message = "scheduled grid missing"))
            return
        }
        // Already running today's live grid: preserve the play.
        if (running == n && (phase == Phase.Playing || isDone)) return

        // Any other phase for the same day, such as after a failed reload, falls through here and
        // re-reads the stored state.
        running = n
        day = n; grid = todayGrid; selection = emptyList(); message = null
        startedAt = nowMs()
        // Drops the reference to an earlier submission job without cancelling it.
        corpusWrite = null
        val resuming = stateStore.loadRaw(StateKey.categorieDaily)
            ?.let { runCatching { stateJson.decodeFromString(CategorieDailyState.serializer(), it) }.getOrNull() }
        // A saved state is resumed only when its day equals n. Otherwise, or when decoding fails,
        // a fresh state replaces it on the next persist.
        if (resuming != null && resuming.day == n) {
            state = resuming
            // Won or Lost is restored from the stored done and won flags.
            phase = if (resuming.done) (if (resuming.won) Phase.Won else Phase.Lost) else Phase.Playing
        } else {
            state = CategorieDailyState(day = n)
            phase = Phase.Playing
        }
        // Writes at once, so the stored daily state always belongs to day n after start.
        persist()
        stateStore.saveRaw(StateKey.categorieSeen,
            stateJson.encodeToString(CategorieSeen.serializer(), CategorieSeen(0, true)))
        // resumed is true only for an unfinished round that already has at least one attempt or
        // solved group.
        analytics.capture(AnalyticsEvent.CategorieStarted(
            dayNumber = n, gridId = todayGrid.id,
            resumed = !isDone && (state.attempts.isNotEmpty() || state.solved.isNotEmpty()),
            alreadyDone = isDone))
    }

    fun tap(word: String) {
        if (phase != Phase.Playing) return
        message = null
        // Tapping a selected word removes it, and a fifth word is ignored. For example, with [a,
        // b, c, d] selected, tapping e changes nothing and tapping b gives [a, c, d].
        selection = if (word in selection) selection - word
            else if (selection.size < 4) selection + word else selection
    }

    fun clearSelection() { if (phase == Phase.Playing) { selection = emptyList(); message = null } }

    // Bumping the persisted counter changes the board order returned by board.
    fun shuffle() { if (phase == Phase.Playing) { state = state.copy(shuffles = state.shuffles + 1); persist() } }

    fun markRulesSeen() {
        stateStore.saveRaw(StateKey.categorieSeenRules, stateJson.encodeToString(Boolean.serializer(), true))
    }

    fun tryGroup() {
        if (phase != Phase.Playing) return
        val g = grid ?: return
        if (selection.size != 4) return
        val result = Palestra.categorieEval(selection, g)
        // An invalid selection leaves attempts, mistakes and the selection exactly as they were.
        if (result.outcome == CategorieOutcome.INVALID) return

        // The attempt is appended first, so attemptIndex in analytics is the 1-based count
        // including this guess.
        state = state.copy(attempts = state.attempts + listOf(selection))
        when (result.outcome) {
            CategorieOutcome.CORRECT -> {
                // If the result carries no key, solved stays unchanged.
                result.key?.let { state = state.copy(solved = state.solved + it) }
                selection = emptyList()
                // On the fourth solve the message is cleared, because the round ends below.
                message = if (state.solved.size == 4) null else "Bene!"
            }
            // Wrong guesses keep the selection so it can be edited.
            CategorieOutcome.ONE_AWAY -> { state = state.copy(mistakes = state.mistakes + 1); message = "Quasi!"; wrongTicks += 1 }
            else -> { state = state.copy(mistakes = state.mistakes + 1); message = "No."; wrongTicks += 1 }
        }

        analytics.capture(AnalyticsEvent.CategorieAttempt(
            dayNumber = day, attemptIndex = state.attempts.size, outcome = result.outcome.wire,
            mistakes = state.mistakes, groupKey = result.key, groupDifficulty = result.difficulty))

        // done and won are stored in the state so that start can restore Won or Lost after a
        // restart.
        if (state.solved.size == 4) { state = state.copy(done = true, won = true); phase = Phase.Won }
        else if (state.mistakes >= lives) { state = state.copy(done = true, won = false); phase = Phase.Lost }
        // Persisted after the terminal flags are set, so the saved state is final before
        // completion is recorded.
        persist()

        if (isDone) recordCompletion()
    }

    /** Share text for the round; null until it is done. */
    val shareString: String?
        get() {
            val g = grid ?: return null
            if (!isDone) return null
            // Receives the number of solved groups and every attempt in order.
            return Palestra.categorieShareText(day, g, state.solved.size, state.attempts, shareUrl)
        }

    val recognisedItalian: String
        get() { val solved = state.solved.size * 4; return "Hai riconosciuto $solved ${if (solved == 1) "parola" else "parole"} oggi" }
    val recognisedEnglish: String
        get() { val solved = state.solved.size * 4; return "You recognised $solved ${if (solved == 1) "word" else "words"} today" }

    private fun persist() {
        stateStore.saveRaw(StateKey.categorieDaily,
            stateJson.encodeToString(CategorieDailyState.serializer(), state))
    }

    private fun recordCompletion() {
        val existing = stateStore.loadRaw(StateKey.categorieStats)
            ?.let { runCatching { stateJson.decodeFromString(CategorieStats.serializer(), it) }.getOrNull() }
            ?: CategorieStats()
        // Stats are recorded once per day. If lastDay already equals day, the existing stats are
        // reused and neither stats nor streak are written again. The streak advances only on a
        // win.
        val stats = if (existing.lastDay == day) existing
            else existing.record(won = phase == Phase.Won, mistakes = state.mistakes, day = day).also {
                stateStore.saveRaw(StateKey.categorieStats,
                    stateJson.encodeToString(CategorieStats.serializer(), it))
                if (phase == Phase.Won) {
                    val streak = stateStore.loadRaw(StateKey.streak)
                        ?.let { runCatching { stateJson.decodeFromString(SharedStreak.serializer(), it) }.getOrNull() }
                        ?: SharedStreak()
                    stateStore.saveRaw(StateKey.streak,
                        stateJson.encodeToString(SharedStreak.serializer(), streak.advanced(streakDay)))
                }
            }
        // The duration in milliseconds is cast to Int. sharedStreak is read after the streak save
        // above, so it includes this win.
        analytics.capture(AnalyticsEvent.CategorieCompleted(
            day, if (phase == Phase.Won) "win" else "loss", state.solved.size,
            state.mistakes, (nowMs() - startedAt).toInt(),
            sharedStreak, stats.played, grid?.id.orEmpty()))
        submitEvidence()
    }

    // Holds the latest submission job and stays null when there is no service or no grid.
    var corpusWrite: Job? = null
        private set

    /** Sends the finished round to the evidence service; a failed write is reported to analytics. */
    private fun submitEvidence() {
        val service = domanda ?: return
        val g = grid ?: return
        // Round values are captured before launching, so the coroutine sends this round's data
        // even if start later replaces the fields.
        val payloadDay = day
        val payloadGrid = g.id
        val payloadLevel = level
        val won = phase == Phase.Won
        val payloadMistakes = state.mistakes
        val attempts = state.attempts
        corpusWrite = viewModelScope.launch {
            try {
                service.submitCategorie(payloadDay, payloadGrid, payloadLevel, won, payloadMistakes, attempts)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                analytics.capture(AnalyticsEvent.CorpusWriteFailed(dayNumber = payloadDay, message = e.toString()))
            }
        }
    }
}
