package com.dranevex.paroletta.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun ParolettaTheme(content: @Composable () -> Unit) {
    ProvidePalette {
        // Read inside ProvidePalette so the provided palette is the one used.
        val p = palette
        // Both branches map the same roles; the dark palette alone takes Material's dark defaults
        // for roles not set here, so the light contrast palette keeps light ones in dark mode too.
        val scheme = if (p == darkPalette) darkColorScheme(
            primary = p.brand,
            onPrimary = p.brandFg,
            background = p.bg,
            onBackground = p.fg,
            surface = p.bg,
            onSurface = p.fg,
            surfaceVariant = p.surface2,
            onSurfaceVariant = p.fgMuted,
            secondaryContainer = p.cellInWord,
            onSecondaryContainer = p.fg,
            error = p.error,
            outline = p.border,
        ) else lightColorScheme(
            primary = p.brand,
            onPrimary = p.brandFg,
            background = p.bg,
            onBackground = p.fg,
            surface = p.bg,
            onSurface = p.fg,
            surfaceVariant = p.surface2,
            onSurfaceVariant = p.fgMuted,
            secondaryContainer = p.cellInWord,
            onSecondaryContainer = p.fg,
            error = p.error,
            outline = p.border,
        )
        // content sees this scheme through MaterialTheme.
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
