package com.dranevex.paroletta.engine

import kotlinx.serialization.Serializable

/** One Categorie puzzle: four groups of four words. */
@Serializable
data class CategorieGrid(
  val id: String,
  val groups: List<CategorieGroup>,
)
