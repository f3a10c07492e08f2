/*
 * Holds button and icon content as stored composable lambdas. Label lambdas take a RowScope
 * receiver so they fit a Material 3 button's content slot, and each object property gives callers
 * the same lambda instance on every recomposition.
 */
package com.dranevex.paroletta.ui.categorie

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.dranevex.paroletta.ui.theme.palette

/**
 * Composable lambdas used as fixed content (icons and button labels) by the categories screen.
 */
internal object CategorieScreenContent {

    /**
     * The content description lets screen readers announce this icon, which has no visible text,
     * and the tint is read from palette whenever it is composed.
     */
    val helpIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.HelpOutline,
            contentDescription = "Come si gioca",
            tint = palette.fgMuted,
        )
    }

    val gotItLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Ho capito · Got it",
            color = palette.interactive,
            fontWeight = FontWeight.SemiBold,
        )
    }

    val shuffleLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Mescola")
    }

    val deselectLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Deseleziona")
    }

    val tryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Prova")
    }

    /**
     * The icon has no content description because the following text names the action, and the
     * leading space in that text keeps it apart from the icon.
     */
    val shareLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Share, contentDescription = null)
        Text(" Condividi")
    }

    val copyLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.ContentCopy, contentDescription = null)
        Text(" Copia")
    }
}
