/*
 * Hosts the tabbed navigation and the vocabulary test that covers it. The chosen tab and the open
 * test are held in composition state. The test opens at launch when model.pendingVocabolario is
 * set, which this composable reads once and then clears. It also opens later from Parola's call to
 * action. Whether Categorie appears is recomputed only when the tracked day changes.
 */
package com.dranevex.paroletta.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dranevex.paroletta.AppModel
import com.dranevex.paroletta.services.ShareRef
import com.dranevex.paroletta.ui.categorie.CategorieScreen
import com.dranevex.paroletta.ui.parola.ParolaScreen
import com.dranevex.paroletta.ui.settings.SettingsScreen
import com.dranevex.paroletta.ui.stats.StatsScreen
import com.dranevex.paroletta.ui.vocabolario.VocabolarioScreen
import java.time.LocalDate

// The app's root: the tabs in a bottom bar, with the vocabulary test opened over them.
@Composable
fun RootScreen(model: AppModel) {
    // rememberSaveable keeps the chosen tab across configuration changes. Parola is shown first.
    var tab by rememberSaveable { mutableStateOf("parola") }
    // The test's share link opens the test at start, once.
    var vocabolario by remember {
        // Evaluated only on first composition. The test then receives the same entry source a
        // "test" share link maps to.
        mutableStateOf(if (model.pendingVocabolario) ShareRef.entrySource("test") else null)
    }
    // Cleared on every composition, after the initial read above, so later recompositions never
    // reopen the test from it.
    model.pendingVocabolario = false

    // While the test is open it replaces the whole scaffold, bottom bar included. onClose sets
    // this back to null, which recomposes into the tabs.
    vocabolario?.let {
        VocabolarioScreen(model, it, onClose = { vocabolario = null })
        return
    }

    // Categorie is offered, as a tab and from Parola's result, only on days it is available.
    val categorie = remember(model.dayTracker.day) { model.categorieAvailable(LocalDate.now()) }
    // listOfNotNull drops the Categorie entry on days without it, so the bar holds three or four
    // items.
    val tabs = listOfNotNull(
        TabSpec("parola", "Parola", gridOnIcon),
        if (categorie) TabSpec("categorie", "Categorie", gridViewIcon) else null,
        TabSpec("statistiche", "Statistiche", barChartIcon),
        TabSpec("impostazioni", "Impostazioni", settingsIcon),
    )
    Scaffold(
        bottomBar = {
            NavigationBar {
                tabs.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t.id,
                        onClick = { tab = t.id },
                        icon = t.icon,
                        label = { Text(t.label) },
                    )
                }
            }
        },
    ) { padding ->
        val modifier = Modifier.padding(padding)
        // The id is matched on its own, so a saved "categorie" still shows CategorieScreen on a
        // day the bar omits it. Any id other than the three named ones shows settings. A missing
        // level falls back to A2, and onCategory is null on days without Categorie.
        when (tab) {
            "parola" -> ParolaScreen(
                model,
                level = model.settings.level ?: "A2",
                day = model.dayTracker.day,
                modifier = modifier,
                onCategory = if (categorie) { { tab = "categorie" } } else null,
                onVocabulary = { vocabolario = "cta" },
            )
            "categorie" -> CategorieScreen(model, modifier)
            "statistiche" -> StatsScreen(model, modifier)
            else -> SettingsScreen(model, modifier)
        }
    }
}
