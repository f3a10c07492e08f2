package com.dranevex.paroletta.services

import kotlinx.serialization.Serializable

/** Esito di un check-subscription. */
@Serializable
data class SubscriptionStatus(
    val level: String,
    val email: String,
    val confirmed: Boolean,
    val sid: String? = null,
)
