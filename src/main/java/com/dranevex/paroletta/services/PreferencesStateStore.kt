/*
 * Stores state strings in one app-private preferences file; a key never saved, or removed, loads
 * as null.
 */
package com.dranevex.paroletta.services

import android.content.Context

/** [StateStore] on SharedPreferences: each key keeps its raw JSON string. */
class PreferencesStateStore(context: Context) : StateStore {
    private val prefs = context.getSharedPreferences("paroletta-state", Context.MODE_PRIVATE)

    override fun loadRaw(key: String): String? = prefs.getString(key, null)

    override fun saveRaw(key: String, value: String) {
        // apply() writes to disk in the background, but the next load sees the new value at once.
        prefs.edit().putString(key, value).apply()
    }

    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
