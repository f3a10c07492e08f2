/*
 * Defines every analytics event the app can send as a subclass that fixes its event name and
 * builds its property map from its constructor arguments, so callers can only pass typed values
 * and never choose a key. Most events use mapOf, so every key is always present. AppOpened,
 * CategorieAttempt and TestFinished use buildMap and leave a key out, rather than sending a null
 * value, when an optional argument is null. The companion's allNames repeats the 26 names by hand.
 * A new subclass therefore needs its name added there too.
 */
package com.dranevex.paroletta.services

/**
 * The closed set of analytics events. Each event renders to a fixed (name, properties) pair.
 */
sealed class AnalyticsEvent(val name: String, val properties: Map<String, Any?>) {

    // Palestra

    class AppOpened(
        entrySource: String, dayNumber: Int, subscribed: Boolean,
        dataVersion: String, shareRef: String? = null,
    ) : AnalyticsEvent(
        "app_opened",
        buildMap {
            /**
             * Property keys are snake_case versions of the camelCase parameters. The value types
             * (String, Int, Boolean) pass through unchanged into the Map<String, Any?>.
             */
            put("entry_source", entrySource)
            put("day_number", dayNumber)
            put("subscribed", subscribed)
            put("data_version", dataVersion)
            /**
             * share_ref is added only for a non-null shareRef. AppOpened("push", 12, true, "v3")
             * yields four keys, and adding shareRef = "abc" yields five.
             */
            if (shareRef != null) put("share_ref", shareRef)
        },
    )

    /**
     * A null `from` is sent as the string "none", so this map never carries a null. A first-ever
     * pick LevelSelected(null, "B1", true) sends from = "none", to = "B1".
     */
    class LevelSelected(from: String?, to: String, firstRun: Boolean) : AnalyticsEvent(
        "level_selected",
        mapOf("from" to (from ?: "none"), "to" to to, "first_run" to firstRun),
    )

    /**
     * resumed and alreadyDone are independent flags sent as given. Both can be true when a
     * finished puzzle is reopened from saved progress.
     */
    class PuzzleStarted(
        game: String, mode: String, dayNumber: Int, resumed: Boolean, alreadyDone: Boolean,
    ) : AnalyticsEvent(
        "puzzle_started",
        mapOf(
            "game" to game, "mode" to mode, "day_number" to dayNumber,
            "resumed" to resumed, "already_done" to alreadyDone,
        ),
    )

    /**
     * All three arguments map one-to-one to properties. guessIndex is passed through without any
     * offset.
     */
    class GuessSubmitted(guessIndex: Int, outcome: String, forcedUnknownWord: Boolean) :
        AnalyticsEvent(
            "guess_submitted",
            mapOf(
                "guess_index" to guessIndex, "outcome" to outcome,
                "forced_unknown_word" to forcedUnknownWord,
            ),
        )

    /**
     * guess_index travels with the rejection, so a rejected guess can be matched to the position
     * it would have taken.
     */
    class GuessRejected(reason: String, armed: Boolean, guessIndex: Int) : AnalyticsEvent(
        "guess_rejected",
        mapOf("reason" to reason, "armed" to armed, "guess_index" to guessIndex),
    )

    class HintTaken(step: Int, beyondBaseline: Boolean, guessIndex: Int) : AnalyticsEvent(
        "hint_taken",
        mapOf("step" to step, "beyond_baseline" to beyondBaseline, "guess_index" to guessIndex),
    )

    /**
     * Eleven arguments map one-to-one to eleven keys. mapOf keeps insertion order, so iterating
     * the properties follows the listed order.
     */
    class PuzzleCompleted(
        game: String, mode: String, outcome: String, guesses: Int, hintsUsed: Int,
        hintsBeyondBaseline: Int, durationMs: Int, dayNumber: Int, wordLevel: String,
        daysPlayed: Int, streak: Int,
    ) : AnalyticsEvent(
        "puzzle_completed",
        mapOf(
            "game" to game, "mode" to mode, "outcome" to outcome, "guesses" to guesses,
            "hints_used" to hintsUsed, "hints_beyond_baseline" to hintsBeyondBaseline,
            "duration_ms" to durationMs, "day_number" to dayNumber,
            "word_level" to wordLevel, "days_played" to daysPlayed, "streak" to streak,
        ),
    )

    class ShareTapped(game: String, method: String) : AnalyticsEvent(
        "share_tapped", mapOf("game" to game, "method" to method),
    )

    class ReminderFormViewed(placement: String) : AnalyticsEvent(
        "reminder_form_viewed", mapOf("placement" to placement),
    )

    class ReminderSubscribed(level: String, placement: String, isNew: Boolean) : AnalyticsEvent(
        "reminder_subscribed",
        mapOf("level" to level, "placement" to placement, "is_new" to isNew),
    )

    class ReminderSubscribeFailed(level: String, placement: String, reason: String) :
        AnalyticsEvent(
            "reminder_subscribe_failed",
            mapOf("level" to level, "placement" to placement, "reason" to reason),
        )

    class SettingChanged(setting: String, value: String) : AnalyticsEvent(
        "setting_changed", mapOf("setting" to setting, "value" to value),
    )

    class CorpusLoadFailed(level: String, message: String) : AnalyticsEvent(
        "corpus_load_failed", mapOf("level" to level, "message" to message),
    )

    class CorpusWriteFailed(dayNumber: Int, message: String) : AnalyticsEvent(
        "corpus_write_failed", mapOf("day_number" to dayNumber, "message" to message),
    )

    /**
     * The event name is "howto_opened", with no underscore between "how" and "to". allNames uses
     * the same spelling.
     */
    class HowToOpened(source: String) : AnalyticsEvent("howto_opened", mapOf("source" to source))

    // Domanda

    class DomandaShown(dayNumber: Int, answers: Int) : AnalyticsEvent(
        "domanda_shown",
        mapOf("day_number" to dayNumber, "answers" to answers),
    )

    class DomandaAnswered(dayNumber: Int, words: Int, chars: Int) : AnalyticsEvent(
        "domanda_answered",
        mapOf("day_number" to dayNumber, "words" to words, "chars" to chars),
    )

    class DomandaSkipped(dayNumber: Int) : AnalyticsEvent(
        "domanda_skipped", mapOf("day_number" to dayNumber),
    )

    class FarmViewed(
        totalWords: Int, weeklyDelta: Int, dayNumber: Int, firstDay: Boolean,
    ) : AnalyticsEvent(
        "farm_viewed",
        mapOf(
            "total_words" to totalWords, "weekly_delta" to weeklyDelta,
            "day_number" to dayNumber, "first_day" to firstDay,
        ),
    )

    // Categorie

    class CategorieStarted(
        dayNumber: Int, gridId: String, resumed: Boolean, alreadyDone: Boolean,
    ) : AnalyticsEvent(
        "categorie_started",
        mapOf(
            "day_number" to dayNumber, "grid_id" to gridId,
            "resumed" to resumed, "already_done" to alreadyDone,
        ),
    )

    /**
     * groupKey and groupDifficulty default to null. When null they are omitted, so an attempt that
     * matched no group sends only the four base keys.
     */
    class CategorieAttempt(
        dayNumber: Int, attemptIndex: Int, outcome: String, mistakes: Int,
        groupKey: String? = null, groupDifficulty: Int? = null,
    ) : AnalyticsEvent(
        "categorie_attempt",
        buildMap {
            put("day_number", dayNumber)
            put("attempt_index", attemptIndex)
            put("outcome", outcome)
            put("mistakes", mistakes)
            // Each optional key is checked on its own. groupKey = "colori" with groupDifficulty =
            // null sends five keys, without group_difficulty.
            if (groupKey != null) put("group_key", groupKey)
            if (groupDifficulty != null) put("group_difficulty", groupDifficulty)
        },
    )

    /**
     * grid_id is repeated here from CategorieStarted, so a completion can be tied to its grid
     * without joining on the start event.
     */
    class CategorieCompleted(
        dayNumber: Int, outcome: String, groupsSolved: Int, mistakes: Int, durationMs: Int,
        streak: Int, daysPlayed: Int, gridId: String,
    ) : AnalyticsEvent(
        "categorie_completed",
        mapOf(
            "day_number" to dayNumber, "outcome" to outcome,
            "groups_solved" to groupsSolved, "mistakes" to mistakes,
            "duration_ms" to durationMs, "streak" to streak,
            "days_played" to daysPlayed, "grid_id" to gridId,
        ),
    )

    class TestStarted(entrySource: String, bankVersion: String) : AnalyticsEvent(
        "test_started", mapOf("entry_source" to entrySource, "bank_version" to bankVersion),
    )

    /**
     * bank_version is carried on every item as well as on TestStarted and TestFinished, so each
     * item row identifies its bank on its own.
     */
    class TestItem(answer: String, latencyMs: Int, zone: Int, itemIndex: Int, bankVersion: String) :
        AnalyticsEvent(
            "test_item",
            mapOf(
                "answer" to answer, "latency_ms" to latencyMs, "zone" to zone,
                "item_index" to itemIndex, "bank_version" to bankVersion,
            ),
        )

    /**
     * estimateWords and level default to null and are sent only when given. TestFinished(false,
     * 40000, 2, "b1", "home") sends five keys, and passing both optional values sends seven.
     */
    class TestFinished(
        valid: Boolean, durationMs: Int, undos: Int, bankVersion: String, entrySource: String,
        estimateWords: Int? = null, level: String? = null,
    ) : AnalyticsEvent(
        "test_finished",
        buildMap {
            put("valid", valid)
            put("duration_ms", durationMs)
            put("undos", undos)
            put("bank_version", bankVersion)
            put("entry_source", entrySource)
            // Each optional value is checked independently, so an estimate can be sent without a
            // level and the reverse.
            if (estimateWords != null) put("estimate_words", estimateWords)
            if (level != null) put("level", level)
        },
    )

    class TestShared(method: String, estimateWords: Int, level: String) : AnalyticsEvent(
        "test_shared",
        mapOf("method" to method, "estimate_words" to estimateWords, "level" to level),
    )

    /**
     * allNames is a plain list kept in step with the subclasses by hand. Nothing in the class
     * checks that each subclass's name appears here.
     */
    companion object {
        /** The closed set of event names. */
        val allNames: List<String> = listOf(
            "app_opened", "level_selected", "puzzle_started", "guess_submitted",
            "guess_rejected", "hint_taken", "puzzle_completed", "share_tapped",
            "reminder_form_viewed", "reminder_subscribed", "reminder_subscribe_failed",
            "setting_changed", "corpus_load_failed", "corpus_write_failed", "howto_opened",
            "domanda_shown", "domanda_answered", "domanda_skipped", "farm_viewed",
            "categorie_started", "categorie_attempt", "categorie_completed",
            "test_started", "test_item", "test_finished", "test_shared",
        )
    }
}
