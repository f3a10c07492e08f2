/*
 * Each value wraps one filled Material icon in a composable lambda of the same type as the icon
 * field of TabSpec, so a tab can take one directly as its icon. All four pass a null content
 * description, so accessibility services treat the icon as decorative and rely on surrounding
 * text.
 */
package com.dranevex.paroletta.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Icon content for the root screen's tabs.
internal val gridOnIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.GridOn,
        contentDescription = null)
}

internal val gridViewIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.GridView,
        contentDescription = null)
}

internal val barChartIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.BarChart,
        contentDescription = null)
}

internal val settingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Settings,
        contentDescription = null)
}
