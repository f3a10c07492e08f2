package com.dranevex.paroletta.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A test deal: the session it belongs to, the bank, the number of
 * zones and the cards to show. [sessionId] travels as `session_id`.
 */
@Serializable
data class VocabDeal(
    @SerialName("session_id") val sessionId: String,
    val bank: String,
    val zones: Int = 4,
    val items: List<VocabCard> = emptyList(),
)
