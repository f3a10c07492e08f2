package com.dranevex.paroletta.engine

/**
 * Outcome of a single Categorie cell during scoring.
 *
 * @param outcome high-level classification of what happened
 * @param key the word key involved, if any
 * @param difficulty the word difficulty, if any
 */
data class CategorieResult(
    val outcome: CategorieOutcome,
    val key: String? = null,
    val difficulty: Int? = null,
)
