/*
 * Shows the hints currently held by the view model as a vertical stack, and lets the player ask
 * for another one. The sentence hint, the gloss and the revealed letter each appear only while
 * their value is non-null. A button then calls takeHint. New rows come from the view model's state
 * after that call, not from anything this panel keeps itself.
 */
package com.dranevex.paroletta.ui.parola

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.dranevex.paroletta.engine.HintLetter
import com.dranevex.paroletta.ui.theme.palette
import com.dranevex.paroletta.viewmodels.ParolaViewModel

/**
 * Pannello aiuti: mostra frase, glossa e lettera rivelata, se presenti, e il pulsante
 * per chiedere un altro aiuto (oltre la soglia conta nel punteggio).
 */
@Composable
fun HintPanel(vm: ParolaViewModel) {
    // animateContentSize smooths the panel's height change as hint rows appear or disappear.
    Column(
        modifier = Modifier.fillMaxWidth().animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The sentence hint is destructured into a description and an optional gloss. When the
        // gloss is null, only the italic description is drawn.
        vm.sentenceHint?.let { (described, gloss) ->
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(described, color = palette.fg, fontStyle = FontStyle.Italic, style = MaterialTheme.typography.bodyMedium)
                if (gloss != null) Text(gloss, color = palette.fgMuted, style = MaterialTheme.typography.bodySmall)
            }
        }

        vm.glossText?.let { gloss ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The icon has no content description, so the row's meaning rests on the text
                // beside it.
                Icon(Icons.AutoMirrored.Filled.MenuBook, null, tint = palette.fg)
                Text(gloss, color = palette.fg, style = MaterialTheme.typography.bodyMedium)
            }
        }

        // The letter index is zero-based and shown one-based, so index 0 with letter 'a' reads
        // "Lettera 1: A".
        vm.letterHint?.let { letter: HintLetter ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Outlined.TextFields, null, tint = palette.fg)
                Text(
                    "Lettera ${letter.index + 1}: ${letter.letter.uppercase()}",
                    color = palette.fg,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // When canTakeHint is false, the button is left out entirely rather than disabled.
        if (vm.canTakeHint) {
            // With a baseline of 2, levels 0 and 1 get the plain label, and level 2 or higher gets
            // the label warning that it counts in the score.
            val label = if (vm.hintLevel < vm.baseline) "Aiuto" else "Aiuto (conta nel punteggio)"
            OutlinedButton(
                onClick = { vm.takeHint() },
                colors = ButtonDefaults.outlinedButtonColors(contentColor = palette.hint),
            ) {
                Icon(Icons.Outlined.Lightbulb, null)
                // The leading space separates the label from the lightbulb icon.
                Text(" $label", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
