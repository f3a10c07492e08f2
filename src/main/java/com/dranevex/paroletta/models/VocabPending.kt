/*
 * Serializable record grouping one session's answers with its bank, zones count and at value.
 */
package com.dranevex.paroletta.models

import kotlinx.serialization.Serializable

@Serializable
data class VocabPending(
    val sessionId: String,
    val bank: String,
    val zones: Int,
    val answers: List<VocabAnswer>,
    val at: Long,
)
