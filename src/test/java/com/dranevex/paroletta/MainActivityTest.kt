package com.dranevex.paroletta

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTheParolaBoardWithItsTabs() {
        rule.onNodeWithText("Parola del Giorno").assertIsDisplayed()
        rule.onNodeWithText("Statistiche").assertIsDisplayed()
        rule.onNodeWithText("Impostazioni").assertIsDisplayed()
    }
}
