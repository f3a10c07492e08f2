/*
 * Shows a vocabulary-farm summary under a faint divider, fed by a FarmViewModel that is rebuilt
 * and reloaded whenever the parola view model's day changes. FarmCopy turns the loaded summary
 * into text pieces: a sentence with its count in extra-bold, an English line, and an optional
 * note.
 */
package com.dranevex.paroletta.ui.parola

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.dranevex.paroletta.AppModel
import com.dranevex.paroletta.models.FarmCopy
import com.dranevex.paroletta.ui.English
import com.dranevex.paroletta.ui.theme.palette
import com.dranevex.paroletta.viewmodels.FarmViewModel
import com.dranevex.paroletta.viewmodels.ParolaViewModel

/**
 * The vocabulary farming summary: the learner's own corpus portrayed as a
 * handful they own. Renders nothing until the farm view model reaches
 * [FarmViewModel.State.Shown].
 */
@Composable
fun FarmCard(model: AppModel, vm: ParolaViewModel) {
  val day = vm.day
  // Keyed on day, so a new day drops the previous view model and its state instead of showing the
  // prior day's summary.
  val farmVm = remember(day) { FarmViewModel(model.domanda, model.analytics) }
  // Runs load once per day value with the current corpusWrite; a change of day cancels the running
  // load and starts a new one.
  LaunchedEffect(day) { farmVm.load(day, vm.corpusWrite) }

  // Any state other than Shown, such as one still loading, returns here with nothing emitted.
  val shown = farmVm.state as? FarmViewModel.State.Shown ?: return
  val copy = FarmCopy.copy(shown.summary)

  Column(
    Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(2.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    HorizontalDivider(Modifier.padding(bottom = 8.dp), color = palette.fgMuted.copy(alpha = 0.25f))
    Text(
      text = buildAnnotatedString {
        append(copy.before)
        // Only the count is bold; before and after are appended unchanged, so any spacing around
        // the number has to come from those strings.
        withStyle(SpanStyle(fontWeight = FontWeight.ExtraBold)) { append(copy.count.toString()) }
        append(copy.after)
      },
      Modifier.fillMaxWidth(),
      color = palette.fg,
      textAlign = TextAlign.Start,
      style = MaterialTheme.typography.bodyLarge,
    )
    English(copy.english, Modifier.fillMaxWidth(), align = TextAlign.Start)
    // noteEnglish is shown only inside this block, so it never appears when note is null.
    copy.note?.let { note ->
      Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
          text = note,
          Modifier.fillMaxWidth(),
          color = palette.fgMuted,
          style = MaterialTheme.typography.bodySmall,
        )
        copy.noteEnglish?.let { English(it, Modifier.fillMaxWidth(), align = TextAlign.Start) }
      }
    }
  }
}
