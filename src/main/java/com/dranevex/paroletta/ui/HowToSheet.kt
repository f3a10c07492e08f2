/*
 * Shows Parola's rules in a scrollable modal bottom sheet. It reads the level and gloss settings
 * on each composition to decide whether to add the line saying the example sentence starts open. A
 * tap on the button and a swipe or outside tap both go only to the caller's onDismiss.
 */
package com.dranevex.paroletta.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dranevex.paroletta.AppModel
import com.dranevex.paroletta.engine.Palestra
import com.dranevex.paroletta.engine.baselineHints
import com.dranevex.paroletta.ui.theme.palette

// Parola's rules, Italian first with the English mirror below each line.
@Composable
fun HowToSheet(model: AppModel, onDismiss: () -> Unit) {
    // Read during composition, so a later level or gloss change shows here the next time the sheet
    // composes.
    val settings = model.settings.settings
    // With no level set, A2 is used. The extra rule line appears only when baselineHints returns
    // more than zero for this level and gloss.
    val sentenceOpen = Palestra.baselineHints(settings.level ?: "A2", settings.gloss) > 0
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = palette.card) {
        // Scroll comes before padding, so the padding scrolls with the rules and the last rule and
        // button stay reachable on short screens.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Come si gioca", color = palette.fg, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            English("How to play")
            Rule("Indovina la parola di cinque lettere in sei tentativi.", "Guess the five-letter word in six tries.")
            Rule("Verde: lettera giusta al posto giusto.", "Green: right letter, right place.")
            Rule("Giallo: la lettera c'è, ma altrove.", "Yellow: the letter is in the word, elsewhere.")
            Rule("Grigio: la lettera non c'è.", "Grey: the letter is not in the word.")
            Rule(
                "Una parola che non conosciamo si usa premendo di nuovo invio.",
                "A word we don't know is used by pressing enter again.",
            )
            // This rule gives the help order: sentence, then translation, then a letter.
            Rule(
                "Aiuto apre la frase d'esempio, poi la traduzione, poi una lettera. Gli aiuti oltre il tuo livello contano nel punteggio.",
                "Help opens the example sentence, then its translation, then a letter. Help beyond your level counts in the score.",
            )
            // This is the only rule whose presence depends on settings. The rest are fixed.
            if (sentenceOpen) {
                Rule("Al tuo livello la frase d'esempio è già aperta.", "At your level the example sentence starts open.")
            }
            Rule("Una parola nuova ogni giorno, uguale per tutti.", "A new word every day, the same for everyone.")
            // The button and a dismiss gesture call the same onDismiss, so the caller can't tell
            // them apart.
            Button(onClick = onDismiss, modifier = Modifier.padding(top = 8.dp)) { Text("Ho capito · Got it") }
        }
    }
}

/**
 * Stacks one rule's Italian line, in the main text colour, above its English mirror.
 */
@Composable
private fun Rule(italian: String, english: String) {
    Column {
        Text(italian, color = palette.fg, style = MaterialTheme.typography.bodyMedium)
        English(english)
    }
}
