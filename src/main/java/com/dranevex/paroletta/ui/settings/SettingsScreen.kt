/*
 * Draws a scrollable settings screen that reads current values from model.settings and writes
 * every change back through AppModel calls: level, translation mode and daily reminder. Dialog
 * visibility and the permission-denied notice are local flags kept in SettingsScreen. The time
 * picker and the credits sheet are drawn after the main column, but only while their flags are
 * set. Turning the reminder on under API 33 or later first asks for the notification permission.
 * Its callback saves the reminder as on whatever the user answers, and the answer only drives the
 * warning. Section, Footnote and ToggleRow give the cards a shared look, and appVersion builds the
 * version label.
 */
package com.dranevex.paroletta.ui.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dranevex.paroletta.AppModel
import com.dranevex.paroletta.services.Level
import com.dranevex.paroletta.ui.English
import com.dranevex.paroletta.ui.theme.palette

@Composable
fun SettingsScreen(model: AppModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // These flags use remember, so they survive recomposition but not recreation of the screen,
    // where they start false again.
    var showCredits by remember { mutableStateOf(false) }
    var showTimePicker by remember { mutableStateOf(false) }
    var reminderDenied by remember { mutableStateOf(false) }
    val s = model.settings.settings
    // The stored reminder time is split here and passed unchanged whenever the switch flips, so
    // turning the reminder off and on keeps the last chosen time.
    val (hours, minutes) = model.settings.reminderTime

    // The result only sets or clears the warning flag. Either way the reminder is saved as on with
    // the current time.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        reminderDenied = !granted
        // Salva la preferenza anche se il permesso è stato negato.
        model.setReminder(true, hours, minutes)
    }

    // The warning is cleared first so an old denial is not shown while a new request is pending.
    // Below API 33 notifications need no runtime permission, so the preference is saved at once
    // and the warning cannot appear.
    fun enableReminder() {
        reminderDenied = false
        if (Build.VERSION.SDK_INT >= 33) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            model.setReminder(true, hours, minutes)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(palette.bg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            "Impostazioni",
            color = palette.fg,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )

        Section("Livello") {
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // A segment is selected when the stored level string equals the level's name.
                // itemShape(index, count) rounds only the outer corners of the first and last
                // segments.
                Level.allCases.forEachIndexed { index, level ->
                    SegmentedButton(
                        selected = s.level == level.name,
                        onClick = { model.selectLevel(level.name) },
                        shape = SegmentedButtonDefaults.itemShape(index, Level.allCases.size),
                        label = { Text(level.label) },
                    )
                }
            }
            Footnote(
                "Tutti giocano la stessa parola del giorno. Il livello decide con quanto " +
                "aiuto parti: A1 e A2 partono con la frase d'esempio già aperta, da B1 in su " +
                "si parte dalla griglia vuota.",
            )
        }

        Section("Traduzione") {
            // null = automatico, secondo il livello.
            val options: List<Pair<Boolean?, String>> = listOf(
                null to "Automatico",
                true to "Sempre",
                false to "Mai",
            )
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                options.forEachIndexed { index, (value, label) ->
                    SegmentedButton(
                        selected = s.gloss == value,
                        onClick = { model.setGloss(value) },
                        shape = SegmentedButtonDefaults.itemShape(index, options.size),
                        label = { Text(label) },
                    )
                }
            }
            Footnote(
                "Con Automatico, ai livelli A1 e A2 la traduzione è aperta dall'inizio " +
                "e non conta come aiuto.",
            )
        }

        Section("Promemoria") {
            // Comparing with true treats a missing value as off.
            val reminderOn = s.reminderEnabled == true
            // Turning the switch off clears any denial notice and saves the reminder as off,
            // keeping the stored hour and minute.
            ToggleRow("Ricordami di giocare", "Reminder", reminderOn) { turningOn ->
                if (turningOn) {
                    enableReminder()
                } else {
                    reminderDenied = false
                    model.setReminder(false, hours, minutes)
                }
            }

            // The time row appears only while the stored flag is on, so with a denied permission
            // it still shows, because the preference stays saved.
            if (reminderOn) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Ricordamelo alle", color = palette.fg)
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { showTimePicker = true }) {
                        // Both numbers are zero-padded to two digits, e.g. hours 7 and minutes 5
                        // show as 07:05.
                        Text("%02d:%02d".format(hours, minutes), fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            // The notice appears only after a denied request and lasts until the next attempt to
            // enable or until the switch is turned off.
            if (reminderDenied) {
                // Permesso di notifica negato: la preferenza resta salvata.
                Text(
                    "Notifiche non consentite: abilitale nelle impostazioni di sistema.",
                    color = palette.fg,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        EmailReminderSection(model)

        Section("Informazioni") {
            Text(
                "Fonti e licenze",
                color = palette.interactive,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showCredits = true },
            )
            Text(
                "wordapp.example",
                color = palette.interactive,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Opens the site through whatever app handles a view intent for that
                        // address, normally a browser.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://wordapp.example")),
                        )
                    },
            )
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text("Versione", color = palette.fg)
                Spacer(Modifier.weight(1f))
                // Sits on the same row as the label, pushed to the far edge by the weighted
                // spacer.
                Text(appVersion(context), color = palette.fgMuted)
            }
        }
    }

    // The picker state starts from the stored time each time the dialog opens, because it leaves
    // the composition when the flag goes false. Only the confirm button saves. It also forces the
    // reminder on, while dismissing or cancelling keeps the old time.
    if (showTimePicker) {
        val state = rememberTimePickerState(
            initialHour = hours,
            initialMinute = minutes,
            is24Hour = true,
        )
        AlertDialog(
            onDismissRequest = { showTimePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    showTimePicker = false
                    model.setReminder(true, state.hour, state.minute)
                }) { Text("Imposta") }
            },
            dismissButton = {
                TextButton(onClick = { showTimePicker = false }) { Text("Annulla") }
            },
            text = { TimePicker(state = state) },
        )
    }

    if (showCredits) {
        // Hiding the sheet only resets the local flag. Nothing is written to the model.
        CreditsSheet(model, onDismiss = { showCredits = false })
    }
}

/**
 * Wraps a titled group in a full-width card with a 12 dp rounded background, 14 dp inner padding
 * and 10 dp between children, with the muted title placed above the given content.
 */
@Composable
fun Section(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.card, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = palette.fgMuted, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
fun Footnote(text: String) {
    Text(text, color = palette.fgMuted, style = MaterialTheme.typography.bodySmall)
}

/**
 * The switch is fully controlled: it shows the caller's checked value and only reports taps, so it
 * flips only when the caller's state changes. The weighted spacer pushes it to the end of the row.
 */
@Composable
private fun ToggleRow(title: String, english: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text(title, color = palette.fg)
            English(english)
        }
        Spacer(Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Builds the label from versionName followed by the version code in parentheses, e.g. name 1.2 and
 * code 14 give "1.2 (14)". Any exception while reading package info yields "?".
 */
private fun appVersion(context: Context): String {
    return try {
        val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28 (P). Older devices use the deprecated int field
        // widened to Long, so both branches give the same type.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pkg.longVersionCode
        } else {
            @Suppress("DEPRECATION") pkg.versionCode.toLong()
        }
        "${pkg.versionName} ($code)"
    } catch (_: Exception) {
        "?"
    }
}
