/*
 * Renders the daily Categorie puzzle through a CategorieViewModel built from the app model's
 * stores, analytics and Domanda service. The screen starts the view model for the current level
 * and day, then draws the phase it reports: nothing while loading, a bilingual notice when
 * unavailable or failed, the board while playing, and the revealed groups with sharing once won or
 * lost. Taps, shuffles, clears and tries go straight to the view model. Its selection, mistakes,
 * message and wrong-try counter drive what is redrawn, and a rules sheet can cover any phase.
 */
package com.dranevex.paroletta.ui.categorie

import android.content.Intent
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.dranevex.paroletta.engine.CategorieGroup
import com.dranevex.paroletta.services.AnalyticsEvent
import com.dranevex.paroletta.ui.English
import com.dranevex.paroletta.ui.theme.categorieFg
import com.dranevex.paroletta.ui.theme.categorieFill
import com.dranevex.paroletta.ui.theme.palette
import com.dranevex.paroletta.viewmodels.CategorieViewModel
import java.time.LocalDate

// Categorie: find the four groups of four words. The rules sheet opens by itself until it is
// dismissed with "Ho capito".
@Composable
fun CategorieScreen(model: AppModel, modifier: Modifier = Modifier) {
    // The key and factory give one instance per view-model store owner. The initializer runs only
    // the first time, and later compositions, including a return to this tab, get the same
    // instance.
    val vm: CategorieViewModel = viewModel(
        key = "categorie",
        factory = viewModelFactory {
            initializer {
                CategorieViewModel(
                    dataStore = model.dataStore,
                    stateStore = model.stateStore,
                    analytics = model.analytics,
                    domanda = model.domanda,
                )
            }
        },
    )
    // Reading dayTracker.day here makes the effect below restart when the day rolls over.
    val day = model.dayTracker.day
    // Runs each time this tab enters composition and again when the day changes. A missing level
    // falls back to A2.
    LaunchedEffect(day) { vm.start(model.settings.level ?: "A2", day, LocalDate.now()) }

    // Plain remember: the flag is lost when the tab is left, so the effect below decides afresh on
    // every entry.
    var showRules by remember { mutableStateOf(false) }
    // Opens the sheet on entry only while the view model reports the rules as unseen.
    LaunchedEffect(Unit) { if (!vm.seenRules) showRules = true }
    if (showRules) {
        // A swipe or outside tap only hides the sheet. Only the button records the rules as seen,
        // so after a swipe the sheet returns on the next visit.
        RulesSheet(onDismiss = { showRules = false }, onGotIt = { showRules = false; vm.markRulesSeen() })
    }

    Column(
        modifier
            .fillMaxSize()
            .background(palette.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Categorie", color = palette.fg, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.weight(1f))
            // The help icon opens the rules whatever seenRules says.
            IconButton(onClick = { showRules = true }, content = CategorieScreenContent.helpIcon)
        }
        // Loading draws nothing under the header. Won and Lost share one finished view, which
        // tells them apart itself.
        when (val p = vm.phase) {
            is CategorieViewModel.Phase.Loading -> {}
            is CategorieViewModel.Phase.Unavailable -> Notice("Categorie non è disponibile oggi.", "Categorie is not available today.")
            is CategorieViewModel.Phase.LoadFailed -> Notice(p.message, p.english)
            is CategorieViewModel.Phase.Playing -> Playing(vm)
            is CategorieViewModel.Phase.Won, is CategorieViewModel.Phase.Lost -> Finished(model, vm)
        }
    }
}

@Composable
private fun Notice(italian: String, english: String) {
    Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(italian, color = palette.fg, textAlign = TextAlign.Center)
        English(english, align = TextAlign.Center)
    }
}

@Composable
private fun Playing(vm: CategorieViewModel) {
    // Solved groups are listed above the remaining board, without their notes.
    Text("Trova quattro gruppi di quattro parole.", color = palette.fg, style = MaterialTheme.typography.bodyMedium)
    English("Find four groups of four words.")
    vm.solvedGroups.forEach { GroupRow(it, withNote = false) }

    // A wrong try shakes the board once.
    val shake = remember { Animatable(0f) }
    // Keyed on the counter, so each wrong try restarts the effect and cancels any shake still
    // running. The zero check skips the launch before any wrong try.
    LaunchedEffect(vm.wrongTicks) {
        if (vm.wrongTicks == 0) return@LaunchedEffect
        // Animates to each offset in turn, in dp: right 10, left 10, right 6, left 6, then back to
        // rest at 0.
        for (x in listOf(10f, -10f, 6f, -6f, 0f)) shake.animateTo(x)
    }
    Column(Modifier.offset(x = shake.value.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Lays the words out four to a row, so 16 words make four rows. Every cell has weight 1,
        // so a shorter last row would spread wider cells across the full width.
        vm.board.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { word ->
                    val selected = word in vm.selection
                    // clickable comes before the inner padding, so the whole coloured cell takes
                    // the tap.
                    Box(
                        Modifier
                            .weight(1f)
                            .heightIn(min = 56.dp)
                            .background(if (selected) palette.cellSelected else palette.surface2, RoundedCornerShape(8.dp))
                            .clickable { vm.tap(word) }
                            .padding(4.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(word, color = palette.fg, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }

    // With four lives, as the test expects, no mistakes shows 4 and one wrong try shows 4 − 1 = 3.
    val left = CategorieViewModel.lives - vm.mistakes
    Text("Errori rimasti: $left", color = palette.fg, style = MaterialTheme.typography.bodyMedium)
    English("Mistakes left: $left")
    // The view model's feedback, such as "No." after a wrong try; nothing is drawn while it is
    // null.
    vm.message?.let { Text(it, color = palette.fg, fontWeight = FontWeight.SemiBold) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Enabled states come from the view model, except Deseleziona, which needs at least one
        // selected word.
        OutlinedButton(onClick = { vm.shuffle() }, enabled = vm.canShuffle, content = CategorieScreenContent.shuffleLabel)
        OutlinedButton(onClick = { vm.clearSelection() }, enabled = vm.selection.isNotEmpty(), content = CategorieScreenContent.deselectLabel)
        Button(onClick = { vm.tryGroup() }, enabled = vm.canTry, content = CategorieScreenContent.tryLabel)
    }
}

/**
 * Both colours come from the group's difficulty, so text and fill always match. Notes are shown
 * only once the game is over.
 */
@Composable
private fun GroupRow(group: CategorieGroup, withNote: Boolean) {
    val fg = palette.categorieFg(group.difficulty)
    Column(
        Modifier
            .fillMaxWidth()
            .background(palette.categorieFill(group.difficulty), RoundedCornerShape(8.dp))
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(group.nameIt, color = fg, fontWeight = FontWeight.Bold)
        Text(group.nameEn, color = fg, style = MaterialTheme.typography.bodySmall)
        Text(group.words.joinToString(", "), color = fg, style = MaterialTheme.typography.bodyMedium)
        if (withNote) {
            Text(group.noteIt, color = fg, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
            Text(group.noteEn, color = fg, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        }
    }
}

@Composable
private fun Finished(model: AppModel, vm: CategorieViewModel) {
    // The context starts the share chooser, and the clipboard manager takes the copy.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Any phase here other than Won is Lost.
    Text(
        if (vm.phase == CategorieViewModel.Phase.Won) "Bravissimo!" else "Sarà per domani.",
        color = palette.fg, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge,
    )
    // All revealed groups are shown with both notes, whether the game was won or lost.
    vm.revealedGroups.forEach { GroupRow(it, withNote = true) }
    Text(vm.recognisedItalian, color = palette.fg)
    English(vm.recognisedEnglish)
    // Both share actions appear only when the view model offers a share text.
    vm.shareString?.let { text ->
        Button(
            onClick = {
                model.analytics.capture(AnalyticsEvent.ShareTapped("categorie", "native"))
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                context.startActivity(Intent.createChooser(send, null))
            },
            modifier = Modifier.fillMaxWidth(),
            content = CategorieScreenContent.shareLabel,
        )
        // Here the text is copied first and the event sent after.
        OutlinedButton(
            onClick = {
                clipboard.setText(AnnotatedString(text))
                model.analytics.capture(AnalyticsEvent.ShareTapped("categorie", "clipboard"))
            },
            content = CategorieScreenContent.copyLabel,
        )
    }
}

/**
 * Unlike Parola's rules sheet, this content does not scroll. onDismiss only hides the sheet, while
 * onGotIt also marks the rules seen.
 */
@Composable
private fun RulesSheet(onDismiss: () -> Unit, onGotIt: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = palette.card) {
        Column(
            Modifier.padding(horizontal = 16.dp).padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Come si gioca", color = palette.fg, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            English("How to play")
            Text("Sedici parole, quattro gruppi. Scegli quattro parole che hanno qualcosa in comune e premi Prova.", color = palette.fg)
            English("Sixteen words, four groups. Pick four words that share something and press Prova.")
            Text("\"Quasi!\" vuol dire che ne manca una. Al quarto errore la partita finisce.", color = palette.fg)
            English("\"Quasi!\" means one is missing. The fourth mistake ends the game.")
            // The only control in the sheet. Its label is shared with HowToSheet's button.
            TextButton(onClick = onGotIt, content = CategorieScreenContent.gotItLabel)
        }
    }
}
