/*
 * Launches MainActivity under Robolectric and checks three things: the board and its tabs on the
 * first screen, a VIEW link with s=test opening the vocabulary test, and the dark high-contrast
 * theme keeping dialog surfaces much lighter than their text. The compose rule is created empty,
 * so it finds whichever activity the Activities rule starts. That rule also closes every launched
 * scenario and any dialog still showing after each test.
 */
package com.dranevex.paroletta

import android.app.UiModeManager
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dranevex.paroletta.ui.theme.ParolettaTheme
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val activities = Activities()

    @Test fun startsOnTheParolaBoardWithItsTabs() {
        activities.launch()
        rule.onNodeWithText("Parola del Giorno").assertIsDisplayed()
        rule.onNodeWithText("Statistiche").assertIsDisplayed()
        rule.onNodeWithText("Impostazioni").assertIsDisplayed()
    }

    @Test fun theVocabularyTestsShareLinkOpensTheTest() {
        val app = ApplicationProvider.getApplicationContext<ParolettaApp>()
        // setClass sends the VIEW intent to MainActivity itself, so the s=test query reaches the
        // app rather than a browser.
        activities.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://wordgame.example/?s=test")).setClass(app, MainActivity::class.java))
        rule.onNodeWithText("Vera o finta?").assertIsDisplayed()
        rule.onNodeWithText("Comincia · Start").assertIsDisplayed()
    }

    @Config(qualifiers = "night")
    @Test fun highContrastInDarkModeKeepsDialogSurfacesLightUnderItsBlackText() {
        val app = ApplicationProvider.getApplicationContext<ParolettaApp>()
        // UiModeManager reports contrast from -1 to 1, so 1f is the highest setting; with the
        // night qualifier, ParolettaTheme should build its dark high-contrast scheme.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setContrast(1f)
        var scheme: ColorScheme? = null
        // setContent replaces the activity's screen with a bare ParolettaTheme that only captures
        // the colorScheme it provides. waitForIdle lets that composition run before scheme is
        // read. Luminance runs from 0 to 1, so a gap above 0.5 requires a clearly light surface
        // under dark text.
        activities.launch().onActivity { it.setContent { ParolettaTheme { scheme = MaterialTheme.colorScheme } } }
        rule.waitForIdle()
        // Dialogs and menus draw onSurface text over the surface containers.
        assertTrue(scheme!!.surfaceContainerHigh.luminance() - scheme!!.onSurface.luminance() > 0.5f)
    }
}
