/*
 * Serializable data class holding an integer and a string, both required when decoding.
 */
package com.dranevex.paroletta.models

import kotlinx.serialization.Serializable

@Serializable
data class VocabCard(
    val i: Int,
    val d: String
)
