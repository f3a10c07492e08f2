/*
 * Decides from a stored CategorieSeen record whether to show a tappable bilingual teaser card, and
 * keeps that record updated. Eligibility is computed once per key, a launched effect then bumps
 * the stored view count, and a tap marks the record off before handing control to the caller. Each
 * step re-reads the stored JSON instead of sharing a decoded copy, so every write builds on the
 * latest saved state.
 */
package com.dranevex.paroletta.ui.parola

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dranevex.paroletta.AppModel
import com.dranevex.paroletta.models.CategorieSeen
import com.dranevex.paroletta.services.StateKey
import com.dranevex.paroletta.services.stateJson
import com.dranevex.paroletta.ui.English
import com.dranevex.paroletta.ui.theme.palette

/**
 * Number of appearances before the teaser stops: with n at 2 it still shows and the effect saves
 * 3, so the next key hides it.
 */
private const val teaseCap = 3

/**
 * The "Categorie also exists" entry point. Reads + increments the locally stored `CategorieSeen`
 * (teaser seen ≤3 times), shows only when under the cap and not opted out, and calls [onOpen] on
 * tap (then never again — "off").
 */
@Composable
fun CategorieTease(model: AppModel, key: Int, onOpen: () -> Unit) {
  // Computed once per key, so the effect's write during this display does not hide the card
  // mid-view; a missing or undecodable record counts as never seen and allows it.
  val allowed = remember(key) {
    val seen =
      model.stateStore.loadRaw(StateKey.categorieSeen)?.let {
        runCatching { stateJson.decodeFromString(CategorieSeen.serializer(), it) }.getOrNull()
      }
    seen == null || (!seen.off && seen.n < teaseCap)
  }
  var hidden by remember(key) { mutableStateOf(false) }
  // Each eligible appearance counts toward the ≤3 cap.
  LaunchedEffect(key, allowed) {
    if (!allowed) return@LaunchedEffect
    // A record that fails to decode is replaced by a default CategorieSeen before incrementing.
    val seen =
      model.stateStore.loadRaw(StateKey.categorieSeen)?.let {
        runCatching { stateJson.decodeFromString(CategorieSeen.serializer(), it) }.getOrNull()
      } ?: CategorieSeen()
    model.stateStore.saveRaw(
      StateKey.categorieSeen,
      stateJson.encodeToString(CategorieSeen.serializer(), seen.copy(n = seen.n + 1, off = false)),
    )
  }
  if (!allowed || hidden) return
  Column(
    modifier =
      Modifier.fillMaxWidth()
        .background(palette.surface2, RoundedCornerShape(10.dp))
        .border(1.dp, palette.border, RoundedCornerShape(10.dp))
        .clickable {
          // Reloaded here so the count saved by the effect survives when off is set.
          val seen =
            model.stateStore.loadRaw(StateKey.categorieSeen)?.let {
              runCatching { stateJson.decodeFromString(CategorieSeen.serializer(), it) }.getOrNull()
            } ?: CategorieSeen()
          model.stateStore.saveRaw(
            StateKey.categorieSeen,
            stateJson.encodeToString(CategorieSeen.serializer(), seen.copy(off = true)),
          )
          // Needed because allowed stays remembered until key changes; this removes the card at
          // once.
          hidden = true
          onOpen()
        }
        .padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(2.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(
      "C'è anche Categorie",
      style = MaterialTheme.typography.bodyLarge,
      color = palette.fg,
      fontWeight = FontWeight.SemiBold,
      textAlign = TextAlign.Center,
    )
    English("There's also Categorie", align = TextAlign.Center)
  }
}
