package com.dranevex.paroletta.services

import android.content.Context
import java.util.UUID

/**
 * A stable, random, app/device-specific `distinct_id`, kept in its own shared preferences file.
 */
object DeviceIdentity {
    private const val prefsName = "paroletta-identity"
    private const val key = "distinct_id"

    fun distinctId(context: Context): String {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        prefs.getString(key, null)?.let { return it }
        val fresh = UUID.randomUUID().toString()
        prefs.edit().putString(key, fresh).apply()
        return fresh
    }
}
