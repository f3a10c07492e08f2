/*
 * Builds the statistics screen from three stored JSON blobs, each read raw from model.stateStore
 * and decoded with stateJson. StatsScreen does all the loading and decoding up front. It then lays
 * out a scrolling column of Section cards, each filled with StatRow lines and a bar chart from
 * Distribution or CategorieDistribution. Nothing is cached, so every recomposition re-reads and
 * re-decodes the stored state.
 */
package com.dranevex.paroletta.ui.stats

import androidx.compose.foundation.background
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dranevex.paroletta.AppModel
import com.dranevex.paroletta.models.CategorieStats
import com.dranevex.paroletta.models.ParolaStats
import com.dranevex.paroletta.models.SharedStreak
import com.dranevex.paroletta.services.StateKey
import com.dranevex.paroletta.services.stateJson
import com.dranevex.paroletta.ui.theme.palette

/**
 * Statistiche.
 *
 * Legge `palestra.v2.wordle.stats` (ParolaStats), `palestra.v2.streak`
 * (SharedStreak) e `palestra.v2.categorie.stats` (CategorieStats) da
 * StateStore e li mostra in sezioni.
 */
@Composable
fun StatsScreen(model: AppModel, modifier: Modifier = Modifier) {
    // A missing key gives null, and a decode failure is caught and turned into null. Either way
    // the Elvis falls back to an empty ParolaStats(), so corrupt or absent data still renders as
    // zeros.
    val stats = (model.stateStore.loadRaw(StateKey.wordleStats)
        ?.let {
            try {
                stateJson.decodeFromString(ParolaStats.serializer(), it)
            } catch (_: Exception) {
                null
            }
        }) ?: ParolaStats()
    val streak = (model.stateStore.loadRaw(StateKey.streak)
        ?.let {
            try {
                stateJson.decodeFromString(SharedStreak.serializer(), it)
            } catch (_: Exception) {
                null
            }
        }) ?: SharedStreak()
    // Unlike the two values above, this one has no default and stays nullable. A null here hides
    // the whole Categorie section further down.
    val categorieStats = model.stateStore.loadRaw(StateKey.categorieStats)
        ?.let {
            try {
                stateJson.decodeFromString(CategorieStats.serializer(), it)
            } catch (_: Exception) {
                null
            }
        }

    // verticalScroll comes before padding, so the 16.dp inset is applied to the scrolled content
    // rather than to the viewport.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(palette.bg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            "Statistiche",
            color = palette.fg,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )

        // Sezione Parola del Giorno
        Section("Parola del Giorno") {
            StatRow("Partite", "${stats.played}")
            // The played > 0 check keeps the integer division from dividing by zero. The
            // percentage truncates rather than rounds, so 7 wins out of 9 gives 700 / 9 = 77%.
            StatRow("Vittorie", if (stats.played > 0) "${stats.wins} (${stats.wins * 100 / stats.played}%)" else "0")
            // The current streak is taken from streak.value with the day from model.dayTracker,
            // not from a stored field.
            StatRow("Serie attuale", "${streak.value(model.dayTracker.day)}")
            // The best streak shown is the larger of the two stored maxima, SharedStreak.max and
            // ParolaStats.maxStreak.
            StatRow("Serie migliore", "${maxOf(streak.max, stats.maxStreak)}")
            StatRow("Con aiuti extra", "${stats.hinted}")
            // The guess chart is only drawn once there is at least one win.
            if (stats.wins > 0) {
                Distribution(stats)
            }
        }

        // Sezione Categorie (se presente)
        if (categorieStats != null && categorieStats.played > 0) {
            Section("Categorie") {
                StatRow("Partite", "${categorieStats.played}")
                StatRow("Vittorie", "${categorieStats.wins} (${categorieStats.wins * 100 / categorieStats.played}%)")
                StatRow("Perfette", "${categorieStats.perfect}")
                CategorieDistribution(categorieStats)
            }
        }
    }
}

/**
 * Wraps its content in a rounded card with a bold muted title and 10.dp spacing between children.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.card, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, color = palette.fgMuted, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
private fun StatRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, color = palette.fg)
        // The weighted Spacer takes up all leftover width, pushing the value to the right edge.
        Spacer(Modifier.weight(1f))
        Text(value, color = palette.fgMuted)
    }
}

/**
 * Draws one horizontal bar per guess count. The loop reads dist[0] through dist[5], so dist must
 * hold at least six entries.
 */
@Composable
private fun Distribution(stats: ParolaStats) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Distribuzione dei tentativi", color = palette.fgMuted, style = MaterialTheme.typography.bodySmall)
        // coerceAtLeast(1) keeps the divisor at one or more, so a list of all zeros cannot divide
        // by zero.
        val largest = stats.dist.max().coerceAtLeast(1)
        for (i in 0..5) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Row labels are 1-based and show the guess number, while the list index starts at
                // 0.
                Text("${i + 1}", color = palette.fg, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(14.dp))
                Box(modifier = Modifier.weight(1f).height(14.dp)) {
                    val frac = (stats.dist[i].toFloat() / largest.toFloat()).coerceIn(0f, 1f)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(if (stats.dist[i] > 0) frac.coerceAtLeast(0.06f) else 0.01f)
                            .height(14.dp)
                            .background(palette.brand.copy(alpha = 0.75f), RoundedCornerShape(3.dp)),
                    )
                }
                Text("${stats.dist[i]}", color = palette.fgMuted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Uses the same bar scaling as Distribution, but covers every index of dist rather than a fixed
 * six.
 */
@Composable
private fun CategorieDistribution(stats: CategorieStats) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Distribuzione degli errori", color = palette.fgMuted, style = MaterialTheme.typography.bodySmall)
        val largest = stats.dist.max().coerceAtLeast(1)
        for (i in stats.dist.indices) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Labels are the raw index starting at 0, since this chart counts errors and zero
                // errors is a valid row.
                Text("$i", color = palette.fg, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(14.dp))
                Box(modifier = Modifier.weight(1f).height(14.dp)) {
                    val frac = (stats.dist[i].toFloat() / largest.toFloat()).coerceIn(0f, 1f)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(if (stats.dist[i] > 0) frac.coerceAtLeast(0.06f) else 0.01f)
                            .height(14.dp)
                            .background(palette.brand.copy(alpha = 0.75f), RoundedCornerShape(3.dp)),
                    )
                }
                Text("${stats.dist[i]}", color = palette.fgMuted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
