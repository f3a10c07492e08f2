package com.dranevex.paroletta.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Stato di un tile dopo la valutazione di un tentativo. */
@Serializable
enum class TileState { @SerialName("correct") CORRECT, @SerialName("present") PRESENT, @SerialName("absent") ABSENT;
    /**
     * Matches the SerialName strings only while each name lowercases to them.
     */
    val rawValue: String get() = name.lowercase()
}
