package com.dranevex.paroletta.viewmodels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dranevex.paroletta.models.FarmCopy
import com.dranevex.paroletta.models.FarmSummary
import com.dranevex.paroletta.services.AnalyticsEvent
import com.dranevex.paroletta.services.AnalyticsService
import com.dranevex.paroletta.services.DomandaService
import com.dranevex.paroletta.services.NoopAnalytics
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

// Loads the farm readout. A failure (or a board with nothing
// yet to say) just leaves the section hidden, never an error.
class FarmViewModel(
    private val domanda: DomandaService,
    private val analytics: AnalyticsService = NoopAnalytics(),
) {
    /**
     * Compose state, so assignments here trigger recomposition.
     */
    private var _state: State by mutableStateOf(State.Loading)
    val state: State get() = _state

    // The farm-viewed event is sent at most once per view model.
    private var tracked: Boolean = false

    /**
     * Loading is only the initial value; load never sets it again, so a reload keeps the previous
     * state until the fetch resolves.
     */
    sealed class State {
        data object Loading : State()
        data class Shown(val summary: FarmSummary) : State()
        data object Hidden : State()
    }

    // If `after` is given, wait for it to finish before fetching.
    suspend fun load(day: Int, after: Job? = null) {
        after?.join()
        try {
            val summary = domanda.fetchFarm(day)
            // A summary with nothing to say is hidden and sends no event.
            if (!summary.hasSomethingToSay) {
                _state = State.Hidden
                return
            }
            _state = State.Shown(summary)
            // The flag is set before capture, so a repeat load never sends the event again, even
            // if capture throws.
            if (!tracked) {
                tracked = true
                // A failed capture leaves the summary shown.
                runCatching {
                    analytics.capture(
                        AnalyticsEvent.FarmViewed(
                            totalWords = FarmCopy.bucket(summary.parole),
                            weeklyDelta = FarmCopy.bucket(summary.weekly),
                            dayNumber = day,
                            firstDay = summary.isFirstDay,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            _state = State.Hidden
        }
    }
}
