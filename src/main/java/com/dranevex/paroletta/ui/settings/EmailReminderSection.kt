/*
 * Settings section for daily email reminders. It fetches the subscription status once on entering
 * composition, then shows a spinner, a sign-up form, or the subscribed view, depending on whether
 * the status is null and whether the fetch has finished. The sign-up button runs the subscribe
 * call in the section's coroutine scope, stores the returned status, identifies the subscriber and
 * records an analytics event. Failures set an Italian message plus an English line instead. All
 * state lives in remembered variables of EmailReminderSection; SubscribedBody only reads what it
 * is passed.
 */
package com.dranevex.paroletta.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dranevex.paroletta.AppModel
import com.dranevex.paroletta.services.AnalyticsEvent
import com.dranevex.paroletta.services.SubscriptionService
import com.dranevex.paroletta.services.SubscriptionStatus
import com.dranevex.paroletta.ui.English
import com.dranevex.paroletta.ui.theme.palette
import kotlinx.coroutines.launch

// Email reminders: subscribe with an address and the current level; once
// subscribed, the section shows the status and an unsubscribe link.
@Composable
fun EmailReminderSection(model: AppModel) {
    // Read here because composition locals can only be read during composition, and the clickable
    // lambda in SubscribedBody that uses the context runs later, on tap.
    val context = LocalContext.current
    var email by remember { mutableStateOf("") }
    var status by remember { mutableStateOf<SubscriptionStatus?>(null) }
    // Needed alongside status because both "still fetching" and "fetched, not subscribed" leave
    // status null.
    var loaded by remember { mutableStateOf(false) }

    // State of the subscribe request, local to this section.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var messageEnglish by remember { mutableStateOf<String?>(null) }
    // Set only after a successful subscribe in this composition; a confirmed subscription loaded
    // at start leaves it false, so the "active" line is not shown then.
    var justSubscribed by remember { mutableStateOf(false) }
    // Remembered across recompositions so the form-view event is captured once while the section
    // stays composed.
    var reportedView by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Load the current subscription, then identify the subscriber.
    LaunchedEffect(Unit) {
        // Runs once per entry into composition; identifySubscriber is called even when the fetched
        // status is null.
        status = model.subscription.status()
        loaded = true
        model.identifySubscriber(status)
    }

    Section("Promemoria per email") {
        val s = status
        // Status is checked first, so a successful subscribe swaps the form for SubscribedBody
        // without another fetch.
        if (s != null) SubscribedBody(model, s, justSubscribed, context)
        else if (!loaded) CircularProgressIndicator()
        else {
            // Keyed on reportedView: setting it to true restarts the effect, and that second run
            // finds the flag set and captures nothing.
            LaunchedEffect(reportedView) {
                if (!reportedView) {
                    reportedView = true
                    model.analytics.capture(AnalyticsEvent.ReminderFormViewed(placement = "settings"))
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.weight(1f),
                    placeholder = {
                        Text("La tua email", color = palette.fgSubtle, style = MaterialTheme.typography.bodySmall)
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                // Enabled only when no request is running and the field is non-empty; the check
                // uses the raw text, and trimming happens on submit.
                Button(
                    onClick = {
                        scope.launch {
                            // Clearing both messages first keeps an earlier error from staying on
                            // screen during a retry.
                            busy = true; message = null; messageEnglish = null
                            // With no level saved, "A2" is sent; the failure events below use the
                            // same fallback.
                            val level = model.settings.level ?: "A2"
                            // The same trimmed address goes to the subscription
                            // call and to the subscriber identification.
                            val submittedEmail = email.trim()
                            try {
                                val outcome = model.subscription.subscribe(submittedEmail, level)
                                status = outcome.status; justSubscribed = true
                                model.identifySubscriber(outcome.status, submittedEmail)
                                model.analytics.capture(
                                    AnalyticsEvent.ReminderSubscribed(level, "settings", outcome.isNew),
                                )
                            } catch (e: SubscriptionService.SubscriptionException.Rejected) {
                                // The rejection text from the service is shown as-is, while the
                                // English line stays generic.
                                message = e.text
                                messageEnglish = "That address was not accepted. Check it and try again."
                                model.analytics.capture(
                                    AnalyticsEvent.ReminderSubscribeFailed(
                                        model.settings.level ?: "A2", "settings", e.text,
                                    ),
                                )
                            } catch (_: Exception) {
                                // Any other exception gets a fixed connection message and is
                                // reported with the reason "network".
                                message = "Connessione non riuscita. Riprova."
                                messageEnglish = "Connection failed. Try again."
                                model.analytics.capture(
                                    AnalyticsEvent.ReminderSubscribeFailed(
                                        model.settings.level ?: "A2", "settings", "network",
                                    ),
                                )
                            }
                            // Reached after either the success path or a caught failure, so the
                            // button re-enables for another attempt.
                            busy = false
                        }
                    },
                    enabled = !busy && email.isNotEmpty(),
                ) { Text(if (busy) "..." else "Iscriviti · Sign up") }
            }
            message?.let { Text(it, color = palette.error, style = MaterialTheme.typography.bodySmall) }
            messageEnglish?.let { English(it) }
            Footnote("Una email al giorno con un promemoria e la parola di ieri. Solo l'indirizzo e il livello, niente altro.")
            English("One email a day: a reminder and yesterday's word. Only your address and your level, nothing else.")
        }
    }
}

@Composable
private fun SubscribedBody(
    model: AppModel,
    status: SubscriptionStatus,
    justSubscribed: Boolean,
    context: Context,
) {
    // The spacer takes the free width, pushing the address to the end of the row.
    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) { Text("Iscritto", color = palette.fg); Spacer(Modifier.weight(1f)); Text(status.email, color = palette.fgMuted) }
    // Three outcomes: unconfirmed shows the check-your-email prompt; confirmed right after
    // subscribing shows the active line with the level; confirmed from the initial fetch shows
    // neither.
    if (!status.confirmed) {
        Text("Controlla la tua email e tocca il pulsante per attivare i promemoria.",
            color = palette.present, style = MaterialTheme.typography.bodySmall)
        English("Check your email and tap the button to switch the reminders on.")
    } else if (justSubscribed) {
        Text("Attivo: una email al giorno, livello ${status.level}.",
            color = palette.correct, style = MaterialTheme.typography.bodySmall)
        English("Active: one email a day, level ${status.level}.")
    }
    // The link appears only when the service exposes an unsubscribe URL; tapping it opens that URL
    // with an ACTION_VIEW intent from the context passed in.
    model.subscription.unsubscribeUrl?.let { url ->
        Text(
            "Cancella l'iscrizione · Unsubscribe",
            color = palette.interactive,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.clickable { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
        )
    }
    // Shown in every subscribed state, confirmed or not.
    Footnote("Stessa iscrizione del sito: cancellarla elimina subito l'indirizzo, non lo archivia.")
    English("Same subscription as the website. Unsubscribing deletes the address outright, it does not archive it.")
}
