package com.dranevex.paroletta.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One group in a puzzle grid. `difficulty` 1..4 picks the group's share square. */
@Serializable
data class CategorieGroup(
  val key: String,
  val difficulty: Int,
  @SerialName("name_it") val nameIt: String,
  @SerialName("name_en") val nameEn: String,
  @SerialName("note_it") val noteIt: String,
  @SerialName("note_en") val noteEn: String,
  val words: List<String>,
)
