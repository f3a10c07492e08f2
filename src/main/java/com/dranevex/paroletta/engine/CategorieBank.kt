package com.dranevex.paroletta.engine

import kotlinx.serialization.Serializable

/** The grids file: every grid the schedule can name. */
@Serializable
data class CategorieBank(
  val grids: List<CategorieGrid> = emptyList(),
)
