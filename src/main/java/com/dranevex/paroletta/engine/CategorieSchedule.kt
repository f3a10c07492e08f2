package com.dranevex.paroletta.engine

import kotlinx.serialization.Serializable

/**
 * The Categorie grid-set: a version, an optional epoch and an ordered list of grids.
 *
 * @param version manifest version.
 * @param epoch the date this set activates, or `null` when unset.
 * @param grids the grids in rotation order; empty when absent.
 */
@Serializable
data class CategorieSchedule(
    val version: Int,
    val epoch: String? = null,
    val grids: List<String> = emptyList(),
)
