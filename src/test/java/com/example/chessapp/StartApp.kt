/*
 * Dumps the text of every semantics node of the started app to standard output; it asserts nothing
 * and passes whenever the activity starts.
 */
package com.example.chessapp

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app and prints the main menu's texts. Run with `mvn -B test -Dtest=StartApp`. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun printMainMenu() {
        rule.waitForIdle()
        // The unmerged tree lists each text node apart from its clickable parent; a node's Text is
        // a list, hence flatMap, and textless nodes add nothing.
        val texts = rule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("=== Main menu ===")
        texts.forEach(::println)
    }
}
