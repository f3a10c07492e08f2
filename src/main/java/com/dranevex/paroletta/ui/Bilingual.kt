package com.dranevex.paroletta.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.dranevex.paroletta.ui.theme.palette

// English mirror text, drawn in the small body style with the muted foreground colour.
@Composable
fun English(text: String, modifier: Modifier = Modifier, align: TextAlign? = null) {
    // A null align passes no alignment of its own, so bodySmall's alignment applies unless a
    // caller overrides it.
    Text(
        text = text,
        modifier = modifier,
        color = palette.fgMuted,
        textAlign = align,
        style = MaterialTheme.typography.bodySmall,
    )
}
