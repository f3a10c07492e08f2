package com.dranevex.paroletta.ui

import androidx.compose.runtime.Composable

/** A root-screen tab: its id, display label and icon content. */
internal data class TabSpec(
    val id: String,
    val label: String,
    val icon: @Composable () -> Unit,
)
