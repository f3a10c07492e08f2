/*
 * Serializable user preferences; every field defaults to null, so JSON missing any key still
 * decodes.
 */
package com.dranevex.paroletta.services

import kotlinx.serialization.Serializable

@Serializable
data class Settings(
    val level: String? = null,
    val gloss: Boolean? = null,
    val analytics: Boolean? = null,
    val reminderEnabled: Boolean? = null,
    val reminderHour: Int? = null,
    val reminderMinute: Int? = null,
)
