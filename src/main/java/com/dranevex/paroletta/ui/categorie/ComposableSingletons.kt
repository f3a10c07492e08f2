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
internal object `ComposableSingletons$CategorieScreenKt` {

    /**
     * No visible label accompanies this icon, so contentDescription is what screen readers
     * announce.
     */
    val lambda_1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.HelpOutline,
            contentDescription = "Come si gioca",
            tint = palette.fgMuted,
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons.
     */
    val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = "Ho capito · Got it",
            color = palette.interactive,
            fontWeight = FontWeight.SemiBold,
        )
    }

    val lambda_3: @Composable RowScope.() -> Unit = {
        Text(text = "Mescola")
    }

    val lambda_4: @Composable RowScope.() -> Unit = {
        Text(text = "Deseleziona")
    }

    val lambda_5: @Composable RowScope.() -> Unit = {
        Text(text = "Prova")
    }

    /**
     * Null description because the adjacent Text already names the action; its leading space
     * separates the label from the icon.
     */
    val lambda_6: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Share, contentDescription = null)
        Text(" Condividi")
    }

    /**
     * Same pattern as the share label.
     */
    val lambda_7: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.ContentCopy, contentDescription = null)
        Text(" Copia")
    }
}
