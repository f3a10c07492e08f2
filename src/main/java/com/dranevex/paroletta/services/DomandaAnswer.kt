package com.dranevex.paroletta.services

import kotlinx.serialization.Serializable

/** One Domanda answer. */
@Serializable
data class DomandaAnswer(val t: String, val at: String)
