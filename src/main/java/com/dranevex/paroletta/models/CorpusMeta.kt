package com.dranevex.paroletta.models

import kotlinx.serialization.Serializable

/**
 * Per-source provenance and license notes, with the build stamp.
 */
@Serializable
data class CorpusMeta(
    val built: String,
    val sources: List<Source>,
) {
    /**
     * Each source keeps its own license and URL, listed entry by entry.
     */
    @Serializable
    data class Source(
        val name: String,
        val url: String,
        val license: String,
    )
}
