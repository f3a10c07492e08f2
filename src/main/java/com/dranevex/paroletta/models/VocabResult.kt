/*
 * Holds a vocabulary result decoded by kotlinx.serialization, with the snake_case keys
 * false_alarm_rate and share_text mapped to camelCase properties.
 */
package com.dranevex.paroletta.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as false, null or zero, and a payload
 * without valid counts as invalid.
 */
@Serializable
data class VocabResult(
    val valid: Boolean = false,
    val reason: String? = null,
    val estimate: VocabEstimate? = null,
    val display: String? = null,
    val statement: VocabStatement? = null,
    @SerialName("false_alarm_rate") val falseAlarmRate: Double? = null,
    val confidence: Double? = null,
    val bands: Map<String, VocabBand>? = null,
    @SerialName("share_text") val shareText: String? = null,
    val ceiling: Int = 0,
    val previous: Int? = null,
)
