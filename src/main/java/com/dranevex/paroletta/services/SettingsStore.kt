/*
 * Keeps the current Settings in Compose state, loaded once from StateStore, and persists every
 * change as JSON. Changes go through update, which swaps the in-memory value before saving it.
 */
package com.dranevex.paroletta.services

import androidx.compose.runtime.mutableStateOf

class SettingsStore(private val store: StateStore) {
    // Falls back to defaults when nothing is stored or the stored JSON can't be decoded
    private val settingsState = mutableStateOf(
        store.loadRaw(StateKey.settings)?.let { raw ->
            try {
                stateJson.decodeFromString<Settings>(raw)
            } catch (e: Exception) {
                null
            }
        } ?: Settings()
    )

    private fun setSettings(settings: Settings) {
        settingsState.value = settings
    }

    val settings: Settings get() = settingsState.value

    fun update(transform: (Settings) -> Settings) {
        setSettings(transform(settings))
        // Encodes the already-updated value, so this must run after setSettings.
        store.saveRaw(StateKey.settings, stateJson.encodeToString(settings))
    }

    val level: String? get() = settings.level

    val reminderTime: Pair<Int, Int>
        get() {
            // Unset reminder fields read as 9:00, giving Pair(9, 0).
            val hour = settings.reminderHour ?: 9
            val minute = settings.reminderMinute ?: 0
            return Pair(hour, minute)
        }
}
