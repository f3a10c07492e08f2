/*
 * Serializable counters with derived read-only views; a missing settimana reads as zero through
 * weekly, and days at or below one count as first.
 */
package com.dranevex.paroletta.models

import kotlinx.serialization.Serializable

@Serializable
data class FarmSummary(
    val days: Int = 0,
    val parole: Int = 0,
    val settimana: Int? = null,
) {
    val weekly: Int get() = settimana ?: 0
    val hasSomethingToSay: Boolean get() = parole > 0
    val isFirstDay: Boolean get() = days <= 1
}
