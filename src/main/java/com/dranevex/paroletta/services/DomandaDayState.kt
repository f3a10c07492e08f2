package com.dranevex.paroletta.services

import kotlinx.serialization.Serializable

/** A day's Domanda: the question (null on a day without one) and the answers posted so far. */
@Serializable
data class DomandaDayState(
    val domanda: String? = null,
    val risposte: List<DomandaAnswer>? = null,
)
