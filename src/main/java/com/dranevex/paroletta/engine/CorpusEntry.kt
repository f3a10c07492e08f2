package com.dranevex.paroletta.engine

import kotlinx.serialization.Serializable

/** One vocabulary row of the word corpus. */
@Serializable
data class CorpusEntry(
    val w: String,
    val d: String,
    val lv: String? = null,
    val en: String,
    val pos: String? = null,
    val of: String? = null,
    val it: String,
    val ite: String,
    val r: Int? = null,
)
