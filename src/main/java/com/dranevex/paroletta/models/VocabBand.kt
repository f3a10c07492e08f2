package com.dranevex.paroletta.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One band row. All fields default, so any subset may be omitted when decoding.
 */
@Serializable
data class VocabBand(
    @SerialName("rank_from") val rankFrom: Int = 0,
    @SerialName("rank_to") val rankTo: Int = 0,
    val lexicon: Int = 0,
    val p: Double = 0.0,
    val shown: Int = 0,
    val claimed: Int = 0,
)
