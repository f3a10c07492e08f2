package com.dranevex.paroletta

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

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
        activities.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://wordgame.example/?s=test")).setClass(app, MainActivity::class.java))
        rule.onNodeWithText("Vera o finta?").assertIsDisplayed()
        rule.onNodeWithText("Comincia · Start").assertIsDisplayed()
    }
}
