/*
 * Starts MainActivity with no permissions granted and walks the main menu. Every entry button must
 * be present and continue must be absent with no saved game. Settings, account and friends each
 * open and return to the menu on back. Friends first shows the nearby-permission rationale, which
 * must be cancelled before back leaves the screen.
 */
package com.example.chessapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = rule.onNodeWithText(rule.activity.getString(id))
    /**
     * Runs on the UI thread, where the activity's back dispatcher is used.
     */
    private fun pressBack() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun menuShowsItsButtonsAndOpensScreens() {
        listOf(R.string.menu_quick_game, R.string.vsai_title, R.string.menu_puzzles, R.string.vsplayer_title,
            R.string.rating_gate_open, R.string.tab_friends, R.string.tab_settings).forEach { text(it).assertExists() }
        // No game yet, so nothing to continue.
        text(R.string.menu_continue).assertDoesNotExist()

        text(R.string.tab_settings).performClick()
        text(R.string.appearance_title).assertExists()
        pressBack()
        text(R.string.rating_gate_open).performClick()
        text(R.string.account_forget_keys).assertExists()
        pressBack()
        text(R.string.tab_friends).performClick()
        text(R.string.friends_nobody_title).assertExists()
        // Nearby permissions are missing: the rationale shows first.
        text(R.string.cancel).performClick()
        // After the rationale is cancelled, one back leaves friends for the menu.
        pressBack()
        text(R.string.menu_quick_game).assertExists()
    }
}
