/*
 * Composable card that loads the open question for a day, lets the player submit an answer, then
 * lists that answer followed by other players' answers. All of its state is remembered per day, so
 * a new day starts from empty state and LaunchedEffect runs load() again. load() fills the
 * question and splits the answers into mine and others, hiding the card if there is no question or
 * anything throws. Submitting, skipping and "Cambia" change the same state holders, and "Cambia"
 * reruns load() after clearing the shown answer.
 */
package com.dranevex.paroletta.ui.parola

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.dranevex.paroletta.AppModel
import com.dranevex.paroletta.services.AnalyticsEvent
import com.dranevex.paroletta.ui.theme.palette

import kotlinx.coroutines.launch

// Domanda — an open question for the given day. Submitting shows the
// answers with the player's own first.
// Renders nothing if the day has no question.

// Maximum length of an answer, in characters.
private const val maxChars = 280

@Composable
fun DomandaCard(model: AppModel, day: Int) {
    // Every holder is keyed on day, so changing day discards the draft, the answers and the hidden
    // flag together.
    val question = remember(day) { mutableStateOf<String?>(null) }
    val mine = remember(day) { mutableStateOf<String?>(null) }
    val others = remember(day) { mutableStateOf<List<String>>(emptyList()) }
    val hidden = remember(day) { mutableStateOf(false) }
    val draft = remember(day) { mutableStateOf("") }
    val sending = remember(day) { mutableStateOf(false) }
    val sendFailed = remember(day) { mutableStateOf(false) }
    // Makes sure DomandaShown is captured only once.
    val shownTracked = remember(day) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Sets either hidden, or question plus mine/others, depending on what fetchDay and myAnswer
    // return.
    suspend fun load() {
        try {
          val state = model.domanda.fetchDay(day)
          val q = state.domanda
          if (q == null) {
              hidden.value = true
          } else {
              question.value = q
              // A null risposte list counts as no answers, and only each answer's t field is kept.
              val texts = (state.risposte ?: emptyList()).map { it.t }
              val hit = model.domanda.myAnswer(day)
              if (hit != null) {
                  mine.value = hit
                  // The filter drops every answer whose text equals mine, duplicates included:
                  // ["sì","no","sì"] with hit "sì" gives ["no"].
                  others.value = texts.filter { it != hit }
              } else {
                  // With no answer of the player's own, others is emptied, so other answers stay
                  // out of view until the player answers.
                  mine.value = null
                  others.value = emptyList()
                  if (!shownTracked.value) {
                      shownTracked.value = true
                      model.analytics.capture(AnalyticsEvent.DomandaShown(day, texts.size))
                  }
              }
          }
        } catch (_: Exception) {
            // Any failure hides the card.
            hidden.value = true
        }
    }

    LaunchedEffect(day) { load() }

    val q = question.value
    // Nothing is drawn until load() has set a question, so the card is also empty while the fetch
    // is running.
    if (hidden.value || q == null) return

    Column(
        Modifier
            .fillMaxWidth()
            .background(palette.card, RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(q, color = palette.fg, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)

        val m = mine.value
        if (m == null) {
            Text(
                "Rispondi come ti viene. Una parola basta.",
                color = palette.fgMuted, style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = draft.value,
                onValueChange = { if (it.length <= maxChars) draft.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("La tua risposta") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                maxLines = 4,
                minLines = 2,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Button(
                    onClick = {
                        scope.launch {
                            // The button is disabled while sending is true, which blocks a second
                            // submit. The finally block resets sending whether submit succeeds or
                            // throws.
                            sending.value = true
                            sendFailed.value = false
                            try {
                                // The level falls back to "A2" when the settings have none.
                                val res = model.domanda.submit(
                                    day, draft.value, model.settings.level ?: "A2",
                                )
                                // Runs of whitespace split the text, and the empty pieces left by
                                // leading or trailing spaces are dropped: " ciao  a tutti " counts
                                // 3 words.
                                val words = res.text.split("\\s+".toRegex()).count { it.isNotEmpty() }
                                model.analytics.capture(AnalyticsEvent.DomandaAnswered(day, words, res.text.length))
                                // The text returned by submit is shown and used for filtering, not
                                // the local draft.
                                mine.value = res.text
                                others.value = res.risposte.map { it.t }.filter { it != res.text }
                            } catch (_: Exception) {
                                sendFailed.value = true
                            } finally {
                                sending.value = false
                            }
                        }
                    },
                    enabled = !sending.value && draft.value.isNotBlank(),
                ) { Text(if (sending.value) "\u2026" else "Rispondi") }
                // Skipping hides the card.
                TextButton(onClick = {
                    model.analytics.capture(AnalyticsEvent.DomandaSkipped(day))
                    hidden.value = true
                }) { Text("Più tardi") }
            }
            // The error line stays visible until the next press of the button clears sendFailed.
            if (sendFailed.value) {
                Text("Non è andata. Riprova fra un attimo.", color = palette.fgMuted, style = MaterialTheme.typography.bodySmall)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Text(m, color = palette.brand, style = MaterialTheme.typography.bodyMedium) // mine first
                // At most 30 other answers are listed.
                others.value.take(30).forEach { t ->
                    Text(t, color = palette.fg, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // An empty others list here means no other answer differs from the player's own.
            if (others.value.isEmpty()) {
                Text(
                    "Sei il primo oggi. Torna più tardi a vedere gli altri.",
                    color = palette.fgMuted, style = MaterialTheme.typography.bodySmall,
                )
            }
            // Setting mine to null brings the editor back at once, already holding the previous
            // text. load() then runs again, after forgetAnswer has been called.
            TextButton(onClick = {
                model.domanda.forgetAnswer()
                draft.value = m  // seed the editor with the previous text
                mine.value = null
                scope.launch { load() }
            }) { Text("Cambia") }
        }
    }
}
