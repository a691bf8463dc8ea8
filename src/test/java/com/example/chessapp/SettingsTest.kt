/*
 * Covers the settings screens: nearby permissions and the presence switches, the diagnostics card
 * with its log copy, the foreground presence service and the board colour scheme. Presence state
 * is read back through PresenceSettings, NsdManager's shadow and the services Robolectric records
 * as started or stopped, so each check sees the app's effect and not just the screen. Permissions
 * are granted mid-test through the application shadow; the screens pick them up either by polling
 * or after the activity is recreated.
 */
package com.example.chessapp

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.DisconnectReason
import com.example.chessapp.network.NetworkLog
import com.example.chessapp.presence.PresenceService
import com.example.chessapp.presence.PresenceSettings
import com.example.chessapp.ui.theme.BoardThemeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun node(id: Int) = rule.onNodeWithText(rule.activity.getString(id))
    /**
     * Reaches a settings card from the main menu: settings tab first, then the card with the given
     * title.
     */
    private fun open(id: Int) {
        node(R.string.tab_settings).performClick()
        node(id).performClick()
    }

    @Test
    fun permissionsAndDiagnostics() {
        // Logged before the screen opens so the diagnostics card has a last disconnect reason to
        // show.
        NetworkLog.reason("LAN", DisconnectReason.PEER_CLOSED)
        open(R.string.permissions_card_title)
        // The grant button shows while permissions are missing; granting them changes nothing on
        // screen until the next check.
        node(R.string.perm_grant).assertExists()
        shadowOf(app).grantPermissions(*AppPermissions.nearby.toTypedArray())
        rule.mainClock.advanceTimeBy(2_500) // the screen re-checks every 2 s
        node(R.string.perm_grant).assertDoesNotExist()

        val switches = rule.onAllNodes(isToggleable()) // announce, background
        switches[0].performClick()
        // One click turns announce off, so it starts on.
        assertFalse(PresenceSettings(app).announceEnabled)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        switches[1].performClick()
        assertTrue(PresenceSettings(app).backgroundEnabled)
        // Background on starts PresenceService and background off stops it; the shadow records
        // each intent in order.
        assertEquals(PresenceService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        switches[1].performClick()
        assertEquals(PresenceService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // Scrolling to this exact text fails unless the card shows the reason logged at the start.
        rule.onNodeWithText(rule.activity.getString(R.string.diag_last_reason, DisconnectReason.PEER_CLOSED.userText))
            .performScrollTo()
        node(R.string.diag_copy_log).performScrollTo().performClick()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // The copied log holds the enum name of the reason, not only its user-facing text.
        assertTrue(clip.contains("PEER_CLOSED"))
    }

    @Test
    fun serviceStopKeepsTheAppsPresenceAndAnnounceActsAtOnce() {
        // Both permission sets are granted first so presence is allowed to run once the activity
        // is recreated.
        shadowOf(app).grantPermissions(*AppPermissions.nearby.toTypedArray(), Manifest.permission.POST_NOTIFICATIONS)
        rule.activityRule.scenario.recreate() // presence now runs with the app, background being off
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val type = "_chesspresence._tcp"
        val own = NsdServiceInfo().apply { serviceName = "presence-" + ProfileStore.get().playerId; serviceType = type }
        // True while the app's own presence service is registered with NsdManager.
        fun announced() = nsd.getRegistrationListener(own) != null
        open(R.string.permissions_card_title)
        val switches = rule.onAllNodes(isToggleable()) // announce, background
        switches[1].performClick()
        // The shadow only records a start request, so the test creates the service itself, as the
        // system would.
        val service = Robolectric.buildService(PresenceService::class.java).create() // the system's part
        switches[1].performClick()
        // Background is switched off and the service destroyed, yet the presence that runs with
        // the app must stay announced and discovering.
        service.destroy()
        assertTrue(announced())
        assertFalse(nsd.getDiscoveryListeners(type).isNullOrEmpty())

        switches[0].performClick()
        // Announce off unregisters at once and announce on registers again, with no restart of the
        // activity or service.
        assertFalse(announced())
        switches[0].performClick()
        assertTrue(announced())
    }

    @Test
    fun serviceRunsInForeground() {
        val controller = Robolectric.buildService(PresenceService::class.java).create()
        // Merely creating the service must put it in the foreground with a notification.
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        controller.destroy()
    }

    @Test
    fun chosenSchemeIsUsedByTheBoard() {
        open(R.string.appearance_title)
        node(R.string.board_theme_blue).performScrollTo().performClick()
        // Picking blue stores the scheme id that BoardThemeStore hands to the board.
        assertEquals("blue", BoardThemeStore.current(app).id)
    }
}
