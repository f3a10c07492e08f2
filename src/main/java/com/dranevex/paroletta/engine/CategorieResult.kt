package com.dranevex.paroletta.engine

/**
 * How one committed Categorie selection was judged.
 *
 * @param outcome high-level classification of what happened
 * @param key the key of the group it matched, if any
 * @param difficulty that group's difficulty, if any
 */
data class CategorieResult(
    val outcome: CategorieOutcome,
    val key: String? = null,
    val difficulty: Int? = null,
)
