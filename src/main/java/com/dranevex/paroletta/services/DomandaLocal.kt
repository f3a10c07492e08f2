package com.dranevex.paroletta.services

import kotlinx.serialization.Serializable

/** The learner's own Domanda answer, kept for the day it was given. */
@Serializable
data class DomandaLocal(val day: Int, val text: String)
