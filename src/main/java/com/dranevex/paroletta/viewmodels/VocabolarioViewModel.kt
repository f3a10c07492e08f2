package com.dranevex.paroletta.viewmodels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dranevex.paroletta.models.VocabAnswer
import com.dranevex.paroletta.models.VocabCard
import com.dranevex.paroletta.models.VocabCopy
import com.dranevex.paroletta.models.VocabDeal
import com.dranevex.paroletta.models.VocabPending
import com.dranevex.paroletta.models.VocabResult
import com.dranevex.paroletta.services.AnalyticsEvent
import com.dranevex.paroletta.services.AnalyticsService
import com.dranevex.paroletta.services.NoopAnalytics
import com.dranevex.paroletta.services.StateKey
import com.dranevex.paroletta.services.StateStore
import com.dranevex.paroletta.services.VocabolarioApi
import com.dranevex.paroletta.services.stateJson
import kotlinx.coroutines.delay

/**
 * Vocabolario (vocabulary size) test state machine. Drives
 * [VocabolarioApi].
 *
 * Each answer is sent back as `{ i, a, ms }`.
 *
 * Mid-test recovery: each answer is written to a small local pending
 * record. "Unsent" means the test was finished but the result send
 * failed; [begin] replays a completed pending record through [finish].
 */
class VocabolarioViewModel(
    private val service: VocabolarioApi,
    private val analytics: AnalyticsService = NoopAnalytics(),
    private val store: StateStore,
    private val entrySource: String = "link",
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {

    // Playing and Zone alternate during the test; Scoring covers both the final answer and the
    // send.
    sealed class Phase {
        data object Intro : Phase()
        data object Dealing : Phase()
        data object Playing : Phase()
        data class Zone(val zone: Int) : Phase()
        data object Scoring : Phase()
        data object Unsent : Phase()
        data class Result(val result: VocabResult) : Phase()
        data class Unscored(val reason: String) : Phase()
    }

    var phase: Phase by mutableStateOf(Phase.Intro)
        private set
    var deal: VocabDeal? by mutableStateOf(null)
        private set
    var index by mutableIntStateOf(0)
        private set
    var answers: List<VocabAnswer> by mutableStateOf(emptyList())
        private set
    var undos by mutableIntStateOf(0)
        private set

    private var startedAt: Long? = null
    private var shownAt = nowMs()
    private var started = false

    val card: VocabCard? get() = deal?.items?.getOrNull(index)

    val progress: Float
        get() {
            val total = deal?.items?.size ?: return 0f
            if (total == 0) return 0f
            return index.toFloat() / total
        }

    val canUndo: Boolean get() = index > 0 && phase is Phase.Playing

    // MARK: Flow

    suspend fun begin() {
        // Only Intro and Unsent may start or replay, so repeated taps cannot deal twice.
        if (phase !is Phase.Intro && phase !is Phase.Unsent) return

        // Replay a matching completed unsent record.
        val unfinished = readPending()
        if (unfinished != null) {
            // The rebuilt deal has no items; finish only needs the session id, bank and zones.
            // card stays null and progress reads 0.
            deal = VocabDeal(
                sessionId = unfinished.sessionId,
                bank = unfinished.bank,
                zones = unfinished.zones,
                items = emptyList(),
            )
            answers = unfinished.answers
            finish()
            return
        }

        phase = Phase.Dealing
        try {
            val dealt = service.deal(null)
            deal = dealt
            index = 0
            answers = emptyList()
            undos = 0
            started = false
            phase = Phase.Playing
            shownAt = nowMs()
        } catch (e: Exception) {
            // A failed deal returns to Intro so the user can try again.
            phase = Phase.Intro
        }
    }

    /** Records the answer and advances straight to the next item /
     * zone; once the last item is answered the phase becomes
     * [Phase.Scoring]. */
    fun answer(vera: Boolean) {
        if (phase !is Phase.Playing) return
        val d = deal ?: return
        val current = card ?: return

        // Clamped at 0 so a clock step backwards never yields a negative response time.
        val rt = (nowMs() - shownAt).toInt().coerceAtLeast(0)
        val choice = if (vera) "vera" else "finta"
        answers = answers + VocabAnswer(current.i, choice, rt)

        if (!started) {
            started = true
            startedAt = nowMs()
            analytics.capture(
                AnalyticsEvent.TestStarted(entrySource, d.bank)
            )
        }
        analytics.capture(
            AnalyticsEvent.TestItem(choice, rt, zone(index), index, d.bank)
        )
        // The index advances before the pending write, so the stored record already holds this
        // answer.
        index += 1
        writePending()
        shownAt = nowMs()

        if (index >= d.items.size) {
            // All items answered — score it. No zone screen on the
            // final item.
            phase = Phase.Scoring
            return
        }

        // A zone card appears only when this item crosses into a new zone.
        if (zone(index) != zone(index - 1)) {
            phase = Phase.Zone(zone(index))
        }
    }

    /** Tap Continue on a zone card. */
    fun dismissZone() {
        if (phase is Phase.Zone) {
            phase = Phase.Playing
            shownAt = nowMs() // rt excludes reading time
        }
    }

    fun undo() {
        if (!canUndo) return
        index -= 1
        // Guards dropLast when there are no answers to remove.
        if (answers.isNotEmpty()) {
            answers = answers.dropLast(1)
        }
        undos += 1
        writePending()
        shownAt = nowMs()
    }

    suspend fun finish() {
        val d = deal ?: return
        phase = Phase.Scoring
        try {
            val result = retrying {
                service.finish(d.sessionId, answers, entrySource)
            }
            // The pending record is cleared only after a successful send. On failure it stays, so
            // begin from Unsent can replay it.
            clearPending()
            // startedAt is set only by an answer in this instance, so a replayed record reports a
            // duration of 0.
            val duration = startedAt?.let { (nowMs() - it).toInt() } ?: 0
            val est = result.estimate
            analytics.capture(
                AnalyticsEvent.TestFinished(
                    result.valid,
                    duration,
                    undos,
                    d.bank,
                    entrySource,
                    est?.let { VocabCopy.bucket(it.words) },
                    est?.level,
                )
            )
            phase = if (result.valid) {
                Phase.Result(result)
            } else {
                Phase.Unscored(result.reason ?: "unscored")
            }
        } catch (e: Exception) {
            // Unsent is one of the two phases from which begin proceeds.
            phase = Phase.Unsent
        }
    }

    fun shared(method: String, result: VocabResult) {
        val est = result.estimate ?: return
        analytics.capture(
            AnalyticsEvent.TestShared(
                method, VocabCopy.bucket(est.words), est.level
            )
        )
    }

    /** Best-effort; returns false when the request fails. */
    suspend fun requestRetest(email: String): Boolean {
        return try {
            service.requestRetest(email)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun restart() {
        phase = Phase.Intro
        deal = null
        answers = emptyList()
        index = 0
        undos = 0
        started = false
        clearPending()
    }

    // MARK: Helpers

    /** Zone the item at [idx] belongs to — equal contiguous slices of
     * the deal. */
    fun zone(idx: Int): Int {
        val d = deal ?: return 1
        if (d.zones <= 0 || d.items.isEmpty()) return 1
        // Worked example: 60 items in 3 zones gives indices 0–19 zone 1, 20–39 zone 2, 40–59 zone
        // 3. After the last answer the index equals the size (60 → 4), so minOf clamps it to the
        // last zone.
        return minOf(d.zones, (idx * d.zones) / d.items.size + 1)
    }

    private fun writePending() {
        val d = deal ?: return
        val pending = VocabPending(d.sessionId, d.bank, d.zones, answers, nowMs())
        store.saveRaw(
            StateKey.vocabPending,
            stateJson.encodeToString(VocabPending.serializer(), pending),
        )
    }

    /** Only a completed record (at least 60 answers) younger than
     * 55 minutes is replayed. */
    private fun readPending(): VocabPending? {
        val json = store.loadRaw(StateKey.vocabPending) ?: return null
        val pending = try {
            stateJson.decodeFromString(VocabPending.serializer(), json)
        } catch (e: Exception) {
            return null
        }
        // Fewer than 60 answers means the test was not completed, so the record is not replayed.
        if (pending.answers.size < 60) return null
        // 3,300,000 ms is 55 minutes; a record this old or older is ignored.
        if (nowMs() - pending.at >= 3_300_000L) return null
        return pending
    }

    private fun clearPending() {
        store.remove(StateKey.vocabPending)
    }

    /** One retry after a brief pause on an error; a final
     * failure still throws so the caller can stage the answers. */
    private suspend fun <T> retrying(work: suspend () -> T): T {
        // The work runs at most twice; the second failure propagates to the caller.
        return try {
            work()
        } catch (e: Exception) {
            delay(1_200)
            work()
        }
    }
}
