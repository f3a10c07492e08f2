/*
 * Holds one day's progress in the categories game as a serializable record; the defaults describe
 * a fresh, unplayed day, so only day is required.
 */
package com.dranevex.paroletta.models

import kotlinx.serialization.Serializable

@Serializable
data class CategorieDailyState(
    val day: Int,
    val solved: List<String> = emptyList(),   // ids gruppi indovinati nell'ordine
    val mistakes: Int = 0,
    val attempts: List<List<String>> = emptyList(),  // tentativi già giocati
    val shuffles: Int = 0,
    val done: Boolean = false,
    val won: Boolean = false,
)
