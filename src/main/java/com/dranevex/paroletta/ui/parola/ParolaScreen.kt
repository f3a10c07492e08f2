/*
 * Renders the daily word game screen around one ParolaViewModel, which is built from the shared
 * AppModel's stores, analytics and domanda. On entry the screen starts the game for the given
 * level and day, and it opens the how-to sheet on a first visit or when the header's help button
 * is tapped. It then switches on the view model's phase: a load failure shows an offline panel,
 * and any other phase shows the scrolling board and hints, the status line, and either the
 * keyboard or the result panel. The private composables below read view-model state and send taps
 * back to it through tap, submit, backspace and clearRow.
 */
package com.dranevex.paroletta.ui.parola

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dranevex.paroletta.AppModel
import com.dranevex.paroletta.engine.Palestra
import com.dranevex.paroletta.engine.localDateString
import com.dranevex.paroletta.services.AnalyticsEvent
import com.dranevex.paroletta.ui.English
import com.dranevex.paroletta.ui.HowToSheet
import com.dranevex.paroletta.ui.theme.palette
import com.dranevex.paroletta.viewmodels.ParolaViewModel
import java.time.LocalDate

// The daily word game screen: header, board with hints, status line, and either the keyboard
// or the result panel once the game is done.
@Composable
fun ParolaScreen(
    model: AppModel,
    level: String,
    day: Int,
    modifier: Modifier = Modifier,
    onCategory: (() -> Unit)? = null,
    onVocabulary: (() -> Unit)? = null,
) {
    // The fixed key "parola" makes every ParolaScreen under the same ViewModelStoreOwner reuse one
    // instance whatever the level or day, so a change of level or day restarts that instance
    // through the LaunchedEffect below rather than creating a new one.
    val vm: ParolaViewModel = viewModel(
        key = "parola",
        factory = viewModelFactory {
            // The initializer runs only when no view model exists yet for that key.
            initializer {
                ParolaViewModel(
                    dataStore = model.dataStore,
                    stateStore = model.stateStore,
                    analytics = model.analytics,
                    domanda = model.domanda,
                )
            }
        },
    )
    // Restart the game whenever the level or the day changes.
    LaunchedEffect(level, day) { vm.start(level, day, model.settings.settings.gloss) }

    // How to (first-run sheet then on tap).
    var showHowTo by remember { mutableStateOf(false) }
    // Keyed on Unit, this runs once each time the screen enters composition. howToSeen is set only
    // through markHowToSeen in onDismiss, so leaving without dismissing the sheet shows it again
    // on the next visit.
    LaunchedEffect(
        Unit,
    ) { if (!model.howToSeen) { showHowTo = true; model.analytics.capture(AnalyticsEvent.HowToOpened("first_visit")) } }
    if (showHowTo) {
        // Dismissing hides the sheet and records it as seen, whichever path opened it.
        HowToSheet(model, onDismiss = { showHowTo = false; model.markHowToSeen() })
    }

    Column(
        modifier
            .fillMaxSize()
            .background(palette.bg)
            .padding(horizontal = 12.dp)
            .padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The trailing lambda is onHelp; it opens the same sheet but logs "header" instead of
        // "first_visit", so the two ways in can be told apart in analytics.
        Header(vm) {
            showHowTo = true; model.analytics.capture(
            AnalyticsEvent.HowToOpened("header")
        )
        }
        // Load failure panel in place of the board.
        when (val p = vm.phase) {
            is ParolaViewModel.Phase.LoadFailed -> {
                // The two weighted spacers share the leftover height equally, which centres the
                // failure panel vertically below the header.
                Spacer(Modifier.weight(1f))
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A null content description marks the icon as decorative, so screen readers
                    // read only the message text.
                    Icon(
                        Icons.Default.WifiOff,
                        null,
                        tint = palette.fgMuted,
                    )
                    Text(p.message, color = palette.fg, textAlign = TextAlign.Center)
                    English(p.english, align = TextAlign.Center)
                }
                Spacer(Modifier.weight(1f))
            }

            else -> {
                // weight(1f) gives the board and hints all remaining height and lets them scroll.
                // This keeps the status line and the keyboard pinned at the bottom; the result
                // panel, taller than a screen, scrolls below the board.
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The result panel sits inside this scrolling column after the board and
                    // hints, so it scrolls with them.
                    Board(vm)
                    HintPanel(vm)
                    if (vm.isDone) ResultPanel(model, vm, onCategory = onCategory, onVocabulary = onVocabulary)
                }
                // StatusLine is outside the scroll region, so it stays visible, and it draws
                // nothing while vm.message is null.
                StatusLine(vm)
                // When the game is done the keyboard leaves composition, so no further key input
                // can reach the view model.
                if (!vm.isDone) {
                    Keyboard(
                        map = vm.keyStates,
                        onLetter = {
                            vm.tap(
                                it
                            )
                        },
                        onEnter = { vm.submit() },
                        onBackspace = { vm.backspace() },
                        onClear = { vm.clearRow() },
                    )
                }
            }
        }
    }
}

// Header

@Composable
private fun Header(vm: ParolaViewModel, onHelp: () -> Unit) {
    // The weighted spacer pushes the date label and the help button to the right end of the row.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "Parola del Giorno",
            color = palette.fg,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.weight(1f))
        // The date comes from the device clock via LocalDate.now(), not from vm.day. vm.day is
        // shown plus one, so day 0 reads "#1".
        Text(
            Palestra.localDateString(
                LocalDate.now()
            ) + " · #" + (vm.day + 1) + " (" + vm.level + ")",
            color = palette.fgMuted, style = MaterialTheme.typography.bodyMedium
        )
        // "Come si gioca" is the accessibility label for the help icon.
        IconButton(onClick = onHelp) { Icon(Icons.Default.HelpOutline, "Come si gioca") }
    }
}

// StatusLine  -- the status message, its English line below it, and the force-submit pill when armed.

@Composable
private fun StatusLine(vm: ParolaViewModel) {
    // Returning early with a null message also hides the force-submit pill, even when it is armed.
    val msg = vm.message ?: return
    val medium = MaterialTheme.typography.bodyMedium
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // While force-submit is armed, the message takes the hint colour to match the pill below
        // it.
        Text(msg, modifier = Modifier.fillMaxWidth(), color = if (vm.forceUnknownArmed) palette.hint else palette.fgMuted, textAlign = TextAlign.Center, style = medium)
        vm.messageEnglish?.let { English(it, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center) }
        if (vm.forceUnknownArmed) {
            // Tapping the pill calls vm.submit, the same action as the keyboard's Enter; the view
            // model decides what an armed submit does. A radius of 999.dp is more than half of any
            // pill height, so the ends are fully round. Clip comes before background and clickable
            // so that the tint and the ripple stay inside the shape, and the padding after
            // clickable makes the padded area tappable too.
            Text(
                "Usala comunque · Use it anyway",
                modifier = Modifier.clip(RoundedCornerShape(999.dp))
                    .background(palette.hint.copy(alpha = 0.15f))
                    .clickable { vm.submit() }.padding(horizontal = 14.dp, vertical = 6.dp),
                color = palette.hint,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

// ResultPanel  -- the after-game reveal: the word (with its gloss when there is one), the follow-up
// cards outside practice mode, and the share buttons.

@Composable
private fun ResultPanel(
    model: AppModel,
    vm: ParolaViewModel,
    onCategory: (() -> Unit)?,
    onVocabulary: (() -> Unit)?,
) {
    // Composition locals can be read only during composition, so the context and clipboard are
    // captured here for use inside the onClick lambdas.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Only Won shows the congratulation. Any other finished phase reveals the answer from
        // vm.entry, and shows no heading at all if entry is null.
        if (vm.phase == ParolaViewModel.Phase.Won) {
            Text(
                "Bravissimo!",
                color = palette.fg,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
        } else {
            vm.entry?.let {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        "La parola era ${it.d}",
                        color = palette.fg,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                    // This it is the gloss text, shadowing the entry; the gloss line appears only
                    // when vm.glossText is non-null.
                    vm.glossText?.let {
                        Text(
                            it,
                            color = palette.fgMuted,
                        )
                    }
                }
            }
        }
        // Follow-up cards are hidden in practice mode.
        if (!vm.practice) {
            // FarmCard, DomandaCard and the reminder signup always show outside practice mode,
            // while the vocabulary and category cards appear only when the caller passed their
            // callbacks.
            FarmCard(model, vm)
            onVocabulary?.let { VocabolarioCta(model, vm, onOpenTest = it) }
            onCategory?.let { CategorieTease(model, vm.day, onOpen = it) }
            // DomandaCard and CategorieTease receive only the day, not the view model.
            DomandaCard(model, vm.day)
            InlineReminderSignup(model)
        }
        // Share natively or copy the share text to the clipboard.
        vm.shareString?.let { text ->
            Button(
                onClick = {
                    model.analytics.capture(
                        AnalyticsEvent.ShareTapped(
                            "parola",
                            "native"
                        )
                    )
                    val send = Intent(Intent.ACTION_SEND).apply {
                        // A text/plain type with EXTRA_TEXT is the standard form for sharing text
                        // through ACTION_SEND, and createChooser with a null title shows the
                        // system chooser every time instead of a default app.
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, text)
                    }
                    context.startActivity(
                        Intent.createChooser(
                            send,
                            null
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Condividi") }
            // Copying sets the clipboard first and then logs "clipboard", which separates this
            // path from the "native" share above.
            OutlinedButton(onClick = {
                clipboard.setText(AnnotatedString(text))
                model.analytics.capture(
                    AnalyticsEvent.ShareTapped("parola", "clipboard")
                )
            }) { Text("Copia") }
        }
    }
}
