/*
 * Serializable claim record; only estimate lacks a default, so decoded input must always supply
 * it.
 */
package com.dranevex.paroletta.models

import kotlinx.serialization.Serializable

@Serializable
data class VocabClaim(
    val tier: String = "",
    val source: String = "",
    val bank: String = "",
    val estimate: VocabEstimate,
    val confidence: Double = 0.0
)
