package com.dranevex.paroletta.engine

import kotlinx.serialization.Serializable

/** A revealed letter: position [index] shows [letter]. */
@Serializable
data class HintLetter(val index: Int, val letter: String)
