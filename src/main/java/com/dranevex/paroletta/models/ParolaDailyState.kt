/*
 * Serializable per-day record where only day is required; every other field has a default.
 */
package com.dranevex.paroletta.models

import kotlinx.serialization.Serializable

@Serializable
data class ParolaDailyState(
    val day: Int,
    val guesses: List<String> = emptyList(),
    val done: Boolean = false,
    val won: Boolean = false,
    val hints: Int = 0,
)
