package com.dranevex.paroletta.models

import kotlinx.serialization.Serializable

/**
 * One answer record; the property names are also the serialized keys.
 */
@Serializable
data class VocabAnswer(
    val i: Int,
    val a: String,
    val ms: Int,
)
