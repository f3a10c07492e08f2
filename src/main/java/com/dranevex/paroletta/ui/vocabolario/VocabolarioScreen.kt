/*
 * Runs the Vera o Finta vocabulary test as a single Compose screen whose content depends only on
 * the view model's current phase. VocabolarioScreen creates the view model once and maps each
 * phase to a private composable: the intro, word cards with a zone progress bar, zone
 * interstitials, a spinner while scoring, the result, or one of two retry screens. User actions go
 * back as calls on the view model, and the suspending ones (begin, finish, requestRetest) are
 * launched in the screen's coroutine scope. The typed e-mail and the retest request state are held
 * at screen level and passed down to the result composables along with change callbacks.
 */
package com.dranevex.paroletta.ui.vocabolario

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranevex.paroletta.AppModel
import com.dranevex.paroletta.models.VocabBand
import com.dranevex.paroletta.models.VocabCopy
import com.dranevex.paroletta.models.VocabResult
import com.dranevex.paroletta.ui.English
import com.dranevex.paroletta.ui.theme.palette
import com.dranevex.paroletta.viewmodels.VocabolarioViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Vera o Finta screen: each word is judged real or invented. The card itself
 * is centered, because this screen is about a single word rather than a
 * conversation.
 */
@Composable
fun VocabolarioScreen(
    model: AppModel,
    entrySource: String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The view model is remembered, so it is created once per entry into composition with the
    // given entrySource and is not rebuilt on recomposition; every phase branch below reads from
    // and calls this same instance.
    val vm = remember {
        VocabolarioViewModel(model.vocabolario, model.analytics, model.stateStore, entrySource)
    }
    // Both states are held here rather than inside ResultScreen, so RetestAsk stays stateless and
    // only receives values and callbacks. Neither state is cleared when the test restarts.
    val email = remember { mutableStateOf("") }
    val ask = remember { mutableStateOf(AskState.Idle) }

    // Back always closes the screen.
    BackHandler(onBack = onClose)

    Column(
        Modifier
            .fillMaxSize()
            .background(palette.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Vera o Finta",
                color = palette.fg,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The weighted spacer takes all the free width, which pushes the close button to the
            // right edge of the header row.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onClose) {
                Text("Esci")
                English("Close")
            }
        }

        // Each recomposition shows exactly one branch for the current phase. Phase changes made by
        // the view model trigger a recomposition that swaps the branch, so no navigation calls
        // happen here.
        when (val phase = vm.phase) {
            is VocabolarioViewModel.Phase.Intro,
            is VocabolarioViewModel.Phase.Dealing,
            -> Intro(dealing = phase is VocabolarioViewModel.Phase.Dealing) {
                // Coroutines from rememberCoroutineScope are cancelled when this screen leaves
                // composition, and that includes a begin() or finish() still in progress.
                scope.launch { vm.begin() }
            }

            is VocabolarioViewModel.Phase.Playing -> Cards(vm, onAnswer = { vera ->
                vm.answer(vera)
                if (vm.phase is VocabolarioViewModel.Phase.Scoring) {
                    // The phase is read again right after answer(). Only the answer that moves it
                    // to Scoring launches finish(), and every earlier answer stays a plain
                    // synchronous call.
                    scope.launch { vm.finish() }
                }
            })

            is VocabolarioViewModel.Phase.Zone ->
                Interstitial(phase.zone, vm)

            is VocabolarioViewModel.Phase.Scoring -> Box(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 80.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }

            is VocabolarioViewModel.Phase.Result -> ResultScreen(
                result = phase.result,
                email = email.value,
                onEmailChange = { email.value = it },
                ask = ask.value,
                onSend = {
                    ask.value = AskState.Sending
                    scope.launch {
                        // The e-mail is read when the coroutine runs. The Boolean result is mapped
                        // to Sent or Failed, and Sending was set just before the launch, so the
                        // Send button is already disabled while the request is in flight.
                        ask.value = if (vm.requestRetest(email.value)) AskState.Sent else AskState.Failed
                    }
                },
                onShare = {
                    val text = phase.result.shareText
                    if (text != null) {
                        // The share is reported to the view model before the chooser opens. The
                        // surrounding null check means a result without share text neither reports
                        // nor starts an activity.
                        vm.shared("native", phase.result)
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, text)
                        }
                        // With a null title the system chooser uses its default heading. The
                        // intent only carries plain text.
                        context.startActivity(Intent.createChooser(send, null))
                    }
                },
                onClose = onClose,
            )

            is VocabolarioViewModel.Phase.Unscored -> Unscored {
                // restart() runs before begin(), so begin() always begins from a reset state
                // instead of the finished one.
                vm.restart()
                scope.launch { vm.begin() }
            }

            is VocabolarioViewModel.Phase.Unsent -> Unsent {
                // Unlike the Unscored path, retry calls finish() again without restart(), so the
                // answers given are not reset before the new attempt.
                scope.launch { vm.finish() }
            }
        }
    }
}

/**
 * Shows the start screen, and shows the same screen while the first deal is loading. With dealing
 * true, the button shows a waiting label and is disabled.
 */
@Composable
private fun Intro(dealing: Boolean, onStart: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "Vera o finta?",
            color = palette.fg,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            "Cento parole, una alla volta. Alcune sono italiane, alcune sono inventate. Tu dici solo se la riconosci. Alla fine, quante parole italiane conosci.",
            color = palette.fg,
            style = MaterialTheme.typography.bodyMedium,
        )
        English("A hundred words, one at a time. Some are Italian, some are invented. You just say whether you know it. At the end, how many Italian words you know.")
        English("Circa 3 minuti \u00b7 niente iscrizione \u00b7 about 3 minutes, no signup")
        // The button is disabled while dealing, so a second tap cannot launch another begin().
        Button(onClick = onStart, modifier = Modifier.fillMaxWidth(), enabled = !dealing) {
            Text(if (dealing) "Un attimo..." else "Comincia \u00b7 Start")
        }
        English("Le parole inventate servono a rendere onesto il numero: dire \"vera\" a una parola che non esiste abbassa la stima. Nessuno viene bocciato.")
        English("The invented words are what make the number honest: saying \"real\" to a word that does not exist lowers the estimate. Nobody fails.")
    }
}

/**
 * Shows the current word, the two answer buttons, the zone progress and an optional undo.
 */
@Composable
private fun Cards(model: VocabolarioViewModel, onAnswer: (Boolean) -> Unit) {
    // If either the card or the deal is still null, nothing is drawn for this composition; the
    // next recomposition tries again.
    val card = model.card ?: return
    val deal = model.deal ?: return
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Progress is measured against the number of items in the deal, so the bar adapts to any
        // deck size.
        ZoneBar(deal.zones, model.index, deal.items.size)

        // The word card: centered on purpose (single-word focus screen).
        Box(
            Modifier
                .fillMaxWidth()
                .height(200.dp)
                .background(palette.card, RoundedCornerShape(18.dp))
                .border(1.dp, palette.border, RoundedCornerShape(18.dp))
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                card.d,
                color = palette.fg,
                fontSize = 40.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Finta reports false and Vera reports true to onAnswer.
            Choice("Finta", "invented", Modifier.weight(1f)) { onAnswer(false) }
            Choice("Vera", "real", Modifier.weight(1f)) { onAnswer(true) }
        }

        // Undo appears only when the view model allows it, so a disabled undo is never shown.
        if (model.canUndo) {
            TextButton(onClick = { model.undo() }) {
                Text("Annulla")
                English("Undo")
            }
        }
    }
}

@Composable
private fun Choice(title: String, sub: String, modifier: Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = modifier.height(64.dp)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            English(sub)
        }
    }
}

/**
 * Draws one thin track per zone and fills each track according to how far the index has moved
 * through that zone's share of the items.
 */
@Composable
private fun ZoneBar(zones: Int, index: Int, items: Int) {
    // With zero zones or zero items there is nothing to divide by, so nothing is drawn instead of
    // a bar with NaN widths.
    if (zones <= 0 || items <= 0) return
    // Zones can have fractional sizes; for example, 100 items in 3 zones gives about 33.3 items
    // per zone.
    val perZone = items.toFloat() / zones.toFloat()
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (z in 0 until zones) {
            // Example with 100 items, 4 zones (25 per zone) and index 30: zone 0 gets 30 clamped
            // to 25, so it is full; zone 1 gets 5, so it is 20% full; zones 2 and 3 get negative
            // values clamped to 0, so they are empty.
            val done = (index.toFloat() - z * perZone).coerceIn(0f, perZone)
            Box(
                Modifier
                    .weight(1f)
                    .height(5.dp)
                    .background(palette.border, RoundedCornerShape(3.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                Box(
                    Modifier
                        .fillMaxWidth(done / perZone)
                        .height(5.dp)
                        .background(palette.brand, RoundedCornerShape(3.dp)),
                )
            }
        }
    }
}

/**
 * Shows a short message between zones and hands control back to the view model after a fixed
 * pause.
 */
@Composable
private fun Interstitial(zone: Int, model: VocabolarioViewModel) {
    // If the deal is null, the copy is worded as if there were 4 zones.
    val zones = model.deal?.zones ?: 4
    // The zone message dismisses itself after a short reading pause.
    LaunchedEffect(zone) {
        // The effect is keyed on the zone, so a new zone restarts the 1300 ms wait. If the phase
        // changes first, this branch leaves composition and the effect is cancelled before
        // dismissZone() runs.
        delay(1300)
        model.dismissZone()
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 60.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            VocabCopy.zoneItalian(zone, zones),
            textAlign = TextAlign.Center,
            color = palette.fg,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        English(VocabCopy.zoneEnglish(zone, zones), align = TextAlign.Center)
    }
}

/**
 * Shows the score, an optional statement and band bars, sharing, the retest request and closing
 * copy. Every callback is supplied by VocabolarioScreen.
 */
@Composable
private fun ResultScreen(
    result: VocabResult,
    email: String,
    onEmailChange: (String) -> Unit,
    ask: AskState,
    onSend: () -> Unit,
    onShare: () -> Unit,
    onClose: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        English("Il tuo vocabolario italiano \u00b7 your Italian vocabulary")

        // A null display value leaves only the approximate sign and the word "parole".
        Text(
            "≈ ${result.display ?: ""} parole",
            color = palette.fg,
            fontSize = 40.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The statement block and the band bars below it are omitted when their values are null.
        result.statement?.let { statement ->
            Text(
                statement.it,
                color = palette.fg,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            English(statement.en)
        }

        result.bands?.let { BandBars(it) }

        // The share button exists only when share text exists, which matches the null check in the
        // onShare handler.
        if (result.shareText != null) {
            Button(onClick = onShare, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                Text("Condividi")
                English("Share")
            }
        }

        RetestAsk(email, onEmailChange, ask, onSend)

        Text(
            "Ogni giorno una parola nuova la fa crescere.",
            modifier = Modifier.padding(top = 8.dp),
            color = palette.fg,
            style = MaterialTheme.typography.bodyMedium,
        )
        English("One word a day grows it.")
        OutlinedButton(onClick = onClose) {
            Text("Chiudi")
            English("Close")
        }

        // Both ceiling sentences are always shown.
        Spacer(Modifier.height(8.dp))
        English(VocabCopy.ceilingItalian(result.ceiling))
        English(VocabCopy.ceilingEnglish(result.ceiling))
    }
}

/**
 * Draws one labelled horizontal bar per level, in fixed order from A1 to C2, whatever order the
 * map has.
 */
@Composable
private fun BandBars(bands: Map<String, VocabBand>) {
    Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        for (label in listOf("A1", "A2", "B1", "B2", "C1", "C2")) {
            // Levels missing from the map are skipped, and keys outside this list are never drawn.
            val band = bands[label] ?: continue
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(label, modifier = Modifier.width(26.dp), color = palette.fg, style = MaterialTheme.typography.labelSmall)
                Box(
                    Modifier
                        .weight(1f)
                        .height(8.dp)
                        .background(palette.border, RoundedCornerShape(4.dp)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The fill width is clamped to the range 0 to 1, so the inner bar never
                    // exceeds its track. The percentage label next to it is not clamped.
                    Box(
                        Modifier
                            .fillMaxWidth((band.p.toFloat()).coerceIn(0f, 1f))
                            .height(8.dp)
                            .background(palette.brand, RoundedCornerShape(4.dp)),
                    )
                }
                // The label rounds the same value that sets the width; for example, 0.734 shows as
                // 73%.
                Text(
                    "${Math.round(band.p * 100)}%",
                    modifier = Modifier.width(40.dp),
                    color = palette.fgMuted,
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Shows the re-test e-mail form, or a confirmation once the request has succeeded.
 */
@Composable
private fun RetestAsk(
    email: String,
    onEmailChange: (String) -> Unit,
    ask: AskState,
    onSend: () -> Unit,
) {
    Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // Once the state is Sent, the form is replaced for good. Failed keeps the form and only
        // swaps the footnote for a retry message.
        if (ask == AskState.Sent) {
            Text(
                "Fatto. Ti abbiamo mandato una email: un tocco per confermare.",
                color = palette.fg,
                style = MaterialTheme.typography.bodyMedium,
            )
            English("Done. Check your inbox: one tap to confirm.")
        } else {
            Text(
                "Vuoi rifare il test tra 90 giorni?",
                color = palette.fg,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge,
            )
            English("Want your re-test in 90 days?")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = email,
                    onValueChange = onEmailChange,
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("nome@esempio.example") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                // Send is enabled only when no request is in flight and the text contains an "@".
                // Any string with an "@" passes this check.
                Button(onClick = onSend, enabled = ask != AskState.Sending && email.contains("@")) {
                    Text("Invia")
                    English("Send")
                }
            }
            English(
                if (ask == AskState.Failed) {
                    "Non \u00e8 andata. Riprova fra un attimo. \u00b7 That did not work, try again."
                } else {
                    "Una email sola, fra 90 giorni. Non \u00e8 la parola del giorno. \u00b7 One email, in 90 days."
                },
            )
        }
    }
}

/**
 * Shown when the answers cannot produce an estimate. The retry callback restarts the test from the
 * beginning.
 */
@Composable
private fun Unscored(onRetry: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text(
            "Non possiamo darti un numero",
            color = palette.fg,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            "Hai detto \"vera\" a troppe parole inventate, quindi la stima non direbbe niente di te. Nessun problema: rifai il test con calma.",
            color = palette.fg,
            style = MaterialTheme.typography.bodyMedium,
        )
        English("You called too many invented words real, so the estimate would not mean anything. No harm done: take it again, slower.")
        Button(onClick = onRetry) {
            Text("Rifai il test")
            English("Take it again")
        }
    }
}

/**
 * Shown when sending the finished test failed. The retry callback attempts finish() again.
 */
@Composable
private fun Unsent(onRetry: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text(
            "Non siamo riusciti a inviare il test",
            color = palette.fg,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            "Le tue risposte sono al sicuro su questo telefono. Riprova quando hai rete.",
            color = palette.fg,
            style = MaterialTheme.typography.bodyMedium,
        )
        English("Your answers are safe on this device. Try again with a connection.")
        // The button does not change while the retry is running; the phase change that follows
        // decides which screen replaces this one.
        Button(onClick = onRetry) {
            Text("Riprova")
            English("Try again")
        }
    }
}
