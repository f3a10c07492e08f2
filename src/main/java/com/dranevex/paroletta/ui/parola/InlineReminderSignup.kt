/*
 * Shows a post-game form that signs the user up for daily emailed words and then shows a
 * confirmation in place of the form. A one-time status check decides whether the form appears at
 * all. After that, a single view event is reported. The button launches a coroutine that calls the
 * subscription service and switches between a success view and an error message. All of this flows
 * through the remembered state variables below, and every Italian line is followed by an English
 * line.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dranevex.paroletta.AppModel
import com.dranevex.paroletta.services.AnalyticsEvent
import com.dranevex.paroletta.services.SubscriptionService
import com.dranevex.paroletta.ui.English
import com.dranevex.paroletta.ui.theme.palette
import kotlinx.coroutines.launch

@Composable
fun InlineReminderSignup(model: AppModel) {
    var email by remember { mutableStateOf("") }
    // Stays false until the status check finishes, and while false the composable draws nothing.
    var loaded by remember { mutableStateOf(false) }
    // True only when the server returned a non-null status for an existing token; it is never set
    // by the signup path, which uses done instead.
    var subscribed by remember { mutableStateOf(false) }
    // True while a subscribe call is in flight; it disables the button and replaces its label with
    // "...".
    var busy by remember { mutableStateOf(false) }
    // The Italian error line and its English counterpart are always set and cleared together.
    var message by remember { mutableStateOf<String?>(null) }
    var messageEnglish by remember { mutableStateOf<String?>(null) }
    // Once true, the column shows only the confirmation, so the field, button and errors
    // disappear.
    var done by remember { mutableStateOf(false) }
    // Lives in remembered state, so the view event fires once for as long as this composable stays
    // in composition.
    var reportedView by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Whether the user is already subscribed is asked of the server once;
    // without a token the form is simply shown.
    LaunchedEffect(Unit) {
        // A non-null status counts as already subscribed; a null status leaves the form visible.
        if (model.subscription.token != null) {
            subscribed = model.subscription.status() != null
        }
        // Set whether or not a token exists, so users without a token see the form straight away.
        loaded = true
    }

    // Nothing is shown until the status is known, or when the user is
    // already subscribed.
    if (!loaded || subscribed) return

    // Reports the form view only once.
    LaunchedEffect(reportedView) {
        // Setting reportedView to true changes the effect key and relaunches this block; this
        // guard makes that second run do nothing.
        if (!reportedView) {
            reportedView = true
            model.analytics.capture(
                AnalyticsEvent.ReminderFormViewed(placement = "post_game"),
            )
        }
    }

    // The rounded surface2 background is drawn before the padding, so the 12dp inset lies inside
    // the coloured box.
    Column(
        Modifier.fillMaxWidth()
            .background(palette.surface2, RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (done) {
            Text(
                "Fatto! Ora controlla la posta.",
                color = palette.correct, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
            English("Done. Now check your email.")
            Text(
                "Tocca \"Attiva e gioca\" nell'email e i promemoria quotidiani cominciano da lì.",
                color = palette.fgMuted, style = MaterialTheme.typography.bodySmall,
            )
            English("Tap \"Attiva e gioca\" in the email and the daily reminders start there.")
        } else {
            Text(
                "📬 Vuoi la parola di domani?",
                color = palette.fg, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
            English("Want tomorrow's word?")
            Text(
                "Te la mandiamo per email, una al giorno.",
                color = palette.fgMuted, style = MaterialTheme.typography.bodySmall,
            )
            English("We email it to you, one a day.")

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the field all the row width the button leaves free.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("email") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                Button(
                    onClick = {
                        scope.launch {
                            // Old messages are cleared first so a previous error does not stay on
                            // screen during a retry.
                            busy = true
                            message = null
                            messageEnglish = null
                            // Falls back to A2 when no level is set.
                            val level = model.settings.level ?: "A2"
                            // The trimmed address is used for both the service call and
                            // identifySubscriber.
                            val address = email.trim()
                            try {
                                val result = model.subscription.subscribe(address, level)
                                // Set before identifySubscriber and the analytics call, so the
                                // confirmation appears as soon as subscribe returns.
                                done = true
                                model.identifySubscriber(result.status, address)
                                model.analytics.capture(
                                    AnalyticsEvent.ReminderSubscribed(
                                        level = level,
                                        placement = "post_game",
                                        isNew = result.isNew,
                                    ),
                                )
                            } catch (e: SubscriptionService.SubscriptionException.Rejected) {
                                // The service's rejection text is shown as is, with a fixed
                                // English line under it, and the same text is sent as the failure
                                // reason.
                                message = e.text
                                messageEnglish = "That address was not accepted. Check it and try again."
                                model.analytics.capture(
                                    AnalyticsEvent.ReminderSubscribeFailed(
                                        level = model.settings.level ?: "A2",
                                        placement = "post_game",
                                        reason = e.text,
                                    ),
                                )
                            } catch (e: Exception) {
                                // Any other exception is shown as a connection error and reported
                                // with the reason "network".
                                message = "Connessione non riuscita. Riprova."
                                messageEnglish = "Connection failed. Try again."
                                model.analytics.capture(
                                    AnalyticsEvent.ReminderSubscribeFailed(
                                        level = model.settings.level ?: "A2",
                                        placement = "post_game",
                                        reason = "network",
                                    ),
                                )
                            }
                            // Runs after success and after either caught failure, so the button is
                            // enabled again for a retry.
                            busy = false
                        }
                    },
                    enabled = !busy && email.isNotEmpty(),
                ) { Text(if (busy) "..." else "Iscrivimi · Sign me up") }
            }
            // Errors appear under the row and only in the form branch, never with the
            // confirmation.
            message?.let { Text(it, color = palette.error, style = MaterialTheme.typography.bodySmall) }
            messageEnglish?.let { English(it) }
        }
    }
}
