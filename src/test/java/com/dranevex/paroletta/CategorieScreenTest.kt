/*
 * Compose tests for the Categorie tab, run under Robolectric at a fixed 411 by 891 dp screen.
 * Before each test the how-to is marked seen, the activity is launched and the Categorie tab is
 * tapped, after which the rules sheet is expected to open by itself. To know the answers, the
 * tests rebuild today's grid from the same schedule and grid bank the model's data store gives the
 * app.
 */
package com.dranevex.paroletta

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dranevex.paroletta.engine.Palestra
import com.dranevex.paroletta.engine.categorieDayNumber
import com.dranevex.paroletta.engine.categorieGrid
import com.dranevex.paroletta.engine.scheduledGrid
import java.time.LocalDate
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class CategorieScreenTest {
    /**
     * An empty compose rule, because the Activities rule launches the activity, not the compose
     * rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val activities = Activities()
    private val model = ApplicationProvider.getApplicationContext<ParolettaApp>().model
    /**
     * Must match the rules sheet's first paragraph exactly, since it is found by text.
     */
    private val rules = "Sedici parole, quattro gruppi. Scegli quattro parole che hanno qualcosa in comune e premi Prova."

    @Before fun open() {
        model.markHowToSeen()
        activities.launch()
        rule.onNodeWithText("Categorie").performClick()
    }

    /**
     * onNodeWithText requires exactly one matching node, so each tapped word must appear only once
     * on screen.
     */
    private fun tap(vararg words: String) = words.forEach { rule.onNodeWithText(it).performClick() }

    @Test fun solvingAGroupShowsItAndAWrongTryCostsAMistake() {
        rule.onNodeWithText("Ho capito · Got it").performClick()
        val schedule = model.dataStore.categorieSchedule()
        // Today's grid: the day number from today's date and the schedule's epoch, then that day's
        // scheduled grid. The !! fails the test when no grid is found.
        val grid = Palestra.categorieGrid(
            model.dataStore.categorieGrids().grids,
            Palestra.scheduledGrid(schedule, Palestra.categorieDayNumber(LocalDate.now(), schedule.epoch)),
        )!!
        val (first, second, third) = grid.groups
        // Tapping all four words of one group and pressing Prova must show that group's name and
        // words, with no mistake counted, so 4 are left.
        tap(*first.words.toTypedArray())
        rule.onNodeWithText("Prova").performClick()
        rule.onNodeWithText(first.nameIt).assertIsDisplayed()
        rule.onNodeWithText(first.words.joinToString(", ")).assertIsDisplayed()
        rule.onNodeWithText("Errori rimasti: 4").assertIsDisplayed()

        // Two words from each of two groups is not one word short of a group, so the message is
        // "No." rather than "Quasi!", and mistakes left fall to 3.
        tap(second.words[0], second.words[1], third.words[0], third.words[1])
        rule.onNodeWithText("Prova").performClick()
        rule.onNodeWithText("No.").assertIsDisplayed()
        rule.onNodeWithText("Errori rimasti: 3").assertIsDisplayed()
    }

    @Test fun theRulesOpenByThemselvesOnlyUntilTheyAreDismissed() {
        rule.onNodeWithText(rules).assertIsDisplayed()
        rule.onNodeWithText("Ho capito · Got it").performClick()
        // After the button, no node holds the rules text.
        rule.onAllNodesWithText(rules).assertCountEquals(0)

        // Leaving for Parola and coming back must not reopen the sheet. The help icon, found by
        // its content description, still opens it.
        rule.onNodeWithText("Parola").performClick()
        rule.onNodeWithText("Categorie").performClick()
        rule.onAllNodesWithText(rules).assertCountEquals(0)
        rule.onNodeWithContentDescription("Come si gioca").performClick()
        rule.onNodeWithText(rules).assertIsDisplayed()
    }
}
