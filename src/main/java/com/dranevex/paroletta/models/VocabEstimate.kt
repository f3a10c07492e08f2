/*
 * Serializable record holding a word count; raw and level may be omitted, taking defaults.
 */
package com.dranevex.paroletta.models

import kotlinx.serialization.Serializable

@Serializable
data class VocabEstimate(
    val words: Int,
    val raw: Double = 0.0,
    val level: String = "",
)
