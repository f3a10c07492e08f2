package com.dranevex.paroletta.models

import kotlinx.serialization.Serializable

/**
 * Vocabulary-proof configuration. Every field is optional on the wire
 * and falls back to its default when absent.
 */
@Serializable
data class VocabConfig(
    val version: Int = 1,
    val enabled: Boolean = false,
    val bank: String = "",
    val items: Int = 0,
    val minutes: Int = 0,
)
