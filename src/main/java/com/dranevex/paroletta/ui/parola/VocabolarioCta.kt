package com.dranevex.paroletta.ui.parola

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dranevex.paroletta.AppModel
import com.dranevex.paroletta.models.VocabClaim
import com.dranevex.paroletta.models.VocabConfig
import com.dranevex.paroletta.models.VocabCopy
import com.dranevex.paroletta.ui.English
import com.dranevex.paroletta.ui.theme.palette
import com.dranevex.paroletta.viewmodels.ParolaViewModel

/**
 * Invitation to take the vocabulary test, or the measured result once a claim exists.
 *
 * Renders nothing while loading or while the feature is off.
 */
@Composable
fun VocabolarioCta(
    model: AppModel,
    vm: ParolaViewModel,
    /** Opens the vocabulary test; only offered while no measurement exists. */
    onOpenTest: () -> Unit
) {
    val day = vm.day
    // Keyed on day so that a new day restarts at Loading instead of showing the previous day's
    // result while its reads run.
    var state by remember(day) { mutableStateOf<CtaState>(CtaState.Loading) }

    // Once per day: wait for a pending corpus write, then read config, the farm's
    // produced count and the claim.
    LaunchedEffect(day) {
        // Joining first makes the produced count and the claim include a corpus write that is
        // still running. With no pending write this does nothing.
        vm.corpusWrite?.join()
        val config = try {
            model.vocabolario.config()
        } catch (e: Exception) {
            null
        }
        // Feature off or config unreadable: stay hidden.
        if (config?.enabled != true) {
            state = CtaState.Hidden
            return@LaunchedEffect
        }
        // A failed farm fetch leaves produced as null. Measured passes it on as unknown, and Offer
        // falls back to 0.
        val produced = try {
            model.domanda.fetchFarm(day).parole
        } catch (e: Exception) {
            null
        }
        // decide repeats the enabled check, so this path only ever yields Measured or Offer.
        state = decide(config, model.vocabolario.claim(), produced)
    }

    // Loading and Hidden both render nothing, so the card appears only once a decision is made.
    when (val s = state) {
        is CtaState.Loading, is CtaState.Hidden -> return
        is CtaState.Measured -> Measured(words = s.words, produced = s.produced)
        is CtaState.Offer -> Offer(produced = s.produced, onOpenTest = onOpenTest)
    }
}

/** Pure so the gate and branch stay unit-testable. Feature off → Hidden; any claim →
 *  Measured; otherwise Offer built from the produced count (0 when unknown). */
internal fun decide(config: VocabConfig?, claim: VocabClaim?, produced: Int?): CtaState =
    if (config?.enabled != true) {
        CtaState.Hidden
    } else if (claim != null) {
        // Any claim takes precedence over the offer, even when produced is unknown.
        CtaState.Measured(produced = produced, words = claim.estimate.words)
    } else {
        CtaState.Offer(produced = produced ?: 0)
    }

@Composable
private fun Offer(produced: Int, onOpenTest: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            modifier = Modifier.padding(bottom = 8.dp),
            color = palette.fgMuted.copy(alpha = 0.25f)
        )
        Text(
            text = VocabCopy.ctaItalian(produced),
            style = MaterialTheme.typography.bodyLarge,
            color = palette.fg,
            textAlign = TextAlign.Start,
            modifier = Modifier.fillMaxWidth()
        )
        English(
            VocabCopy.ctaEnglish(produced),
            Modifier.fillMaxWidth(),
            TextAlign.Start
        )
        // The test is offered only here. Measured has no button, so once a claim exists this card
        // cannot reopen the test.
        OutlinedButton(onClick = onOpenTest, modifier = Modifier.padding(top = 6.dp)) {
            Text(VocabCopy.ctaAction)
        }
        English(
            VocabCopy.minutes,
            Modifier.fillMaxWidth(),
            TextAlign.Start
        )
    }
}

// Measured result: the Italian two-layer line with its English counterpart.
@Composable
private fun Measured(words: Int, produced: Int?) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            modifier = Modifier.padding(bottom = 8.dp),
            color = palette.fgMuted.copy(alpha = 0.25f)
        )
        Text(
            text = VocabCopy.twoLayerItalian(words, produced),
            style = MaterialTheme.typography.bodyLarge,
            color = palette.fg,
            textAlign = TextAlign.Start,
            modifier = Modifier.fillMaxWidth()
        )
        English(
            VocabCopy.twoLayerEnglish(words, produced),
            Modifier.fillMaxWidth(),
            TextAlign.Start
        )
    }
}
