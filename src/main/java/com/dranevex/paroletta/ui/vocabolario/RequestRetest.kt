/*
 * Sends a retest request for the entered email and records the outcome in the ask state.
 */
package com.dranevex.paroletta.ui.vocabolario

import androidx.compose.runtime.MutableState
import com.dranevex.paroletta.viewmodels.VocabolarioViewModel

internal suspend fun requestRetest(
    model: VocabolarioViewModel,
    email: MutableState<String>,
    ask: MutableState<AskState>,
) {
    // If this call throws, ask keeps its previous value.
    val ok = model.requestRetest(email.value)
    ask.value = if (ok) AskState.Sent else AskState.Failed
}
