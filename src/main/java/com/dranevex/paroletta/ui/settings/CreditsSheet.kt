/*
 * Shows a modal bottom sheet that lists the corpus sources and their licenses. The list comes from
 * the model's data store metadata, and any exception during that read swaps in a fixed list of
 * three sources. Each entry shows a tappable name that opens its URL in another app, with the
 * license underneath. The content scrolls vertically and ends with a static share-alike notice.
 */
package com.dranevex.paroletta.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dranevex.paroletta.AppModel
import com.dranevex.paroletta.models.CorpusMeta
import com.dranevex.paroletta.ui.theme.palette

/// Fonti e licenze del corpus, lette dai metadati del DataStore;
/// se la lettura fallisce si mostra un elenco fisso di ripiego.
@Composable
fun CreditsSheet(model: AppModel, onDismiss: () -> Unit) {
    // Read here in composable scope, because the click lambda below runs outside composition and
    // cannot read LocalContext itself.
    val ctx = LocalContext.current
    // This read happens during composition without remember, so it runs again whenever the sheet
    // recomposes.
    val sources = try {
        model.dataStore.meta().sources
    } catch (e: Exception) {
        // Used only when meta() throws; a successful read that returns an empty list shows no
        // rows.
        listOf(
            CorpusMeta.Source(
                "FrequencyWords (OpenSubtitles)",
                "https://github.com/hermitdave/FrequencyWords",
                "CC BY-SA 4.0",
            ),
            CorpusMeta.Source("Tatoeba", "https://tatoeba.org", "CC BY 2.0 FR"),
            CorpusMeta.Source(
                "Wiktionary via wiktextract (kaikki.org)",
                "https://kaikki.org",
                "CC BY-SA 3.0",
            ),
        )
    }

    // The sheet calls onDismiss on swipe-down or an outside tap, and the caller must then stop
    // composing it.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = palette.card) {
        // verticalScroll comes before padding, so the padding scrolls along with the content.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Fonti e licenze", style = MaterialTheme.typography.titleMedium, color = palette.fg,
                fontWeight = FontWeight.Bold)
            Text(
                "Le parole, le frasi di esempio e le traduzioni di Paroletta derivano da fonti aperte. " +
                    "Grazie a chi le mantiene.",
                style = MaterialTheme.typography.bodyMedium, color = palette.fg,
            )
            // Each source becomes one row, in list order.
            sources.forEach { s ->
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        s.name,
                        color = palette.interactive,
                        modifier = Modifier.clickable {
                            // The URL string is parsed without checks and handed to whichever app
                            // handles ACTION_VIEW for it.
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.url)))
                        },
                    )
                    Text(
                        s.license,
                        style = MaterialTheme.typography.bodySmall,
                        color = palette.fgMuted,
                    )
                }
            }
            // This closing notice is fixed text and does not depend on the sources.
            Text(
                "I file del corpus derivati da queste fonti restano pubblici con licenza compatibile, " +
                    "come richiesto dalle clausole share-alike. " +
                    "Dettagli su wordapp.example/about.",
                style = MaterialTheme.typography.bodySmall, color = palette.fgMuted,
            )
        }
    }
}
