/*
 * Immutable serializable value holding an integer and a flag.
 */
package com.dranevex.paroletta.models

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx decoding accept input missing either field.
 */
@Serializable
data class CategorieSeen(
    val n: Int = 0,
    val off: Boolean = false,
)
