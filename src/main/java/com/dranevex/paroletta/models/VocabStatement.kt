/*
 * Defines a serializable record pairing two text fields with an optional level.
 */
package com.dranevex.paroletta.models

import kotlinx.serialization.Serializable

/**
 * Level defaults to an empty string, so serialized input that omits it still decodes.
 */
@Serializable
data class VocabStatement(val it: String, val en: String, val level: String = "")
