/*
 * Drives the main activity under Robolectric through the account screen, the friends list and the
 * nearby-game picker, checking both what the UI shows and what the stores record. Network
 * discovery is faked through Robolectric's NsdManager shadow: found hands a service to the
 * discovery listener the app registered, then resolves it. So each test must first open the screen
 * that starts discovery. Store state is written before the first click so screens read it when
 * they open, and permissions are granted before the activity launches.
 */
package com.example.chessapp

import android.app.Application
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.security.KnownPeers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
// Wider than 320dp, a text field inside a Dialog never gets idle under Robolectric.
@Config(qualifiers = "w320dp-h470dp")
class AccountFriendsTest {
    /**
     * A getter, so every use returns the application of the current test's Robolectric
     * environment.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    // Granted before the activity starts, so presence runs and no rationale dialog opens.
    @get:Rule(order = 0) val grant = object : ExternalResource() {
        // Order 0 places this rule outside the compose rule of order 1, so the grant lands before
        // MainActivity launches; swapping the orders would start the activity without nearby
        // permissions.
        override fun before() = shadowOf(app).grantPermissions(*AppPermissions.nearby.toTypedArray())
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun str(id: Int) = rule.activity.getString(id)
    private fun node(text: String) = rule.onNodeWithText(text)
    private fun click(id: Int) = node(str(id)).performClick()
    /**
     * Scrolls the node into view first, for buttons lying below the visible part of a scrollable
     * screen.
     */
    private fun scrollClick(id: Int) = node(str(id)).performScrollTo().performClick()

    /** Plays NsdManager: service [name] of [type] by player [id] is found and resolved. */
    @Suppress("DEPRECATION") // the transport reads host, as before API 34
    private fun found(type: String, name: String, id: String, player: String) {
        // The shadow exposes the listeners the app itself registered, so these fake events reach
        // exactly the code under test.
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val info = NsdServiceInfo().apply { serviceName = name; serviceType = type }
        // single() fails the test unless exactly one discovery for this type is running, so the
        // screen that starts it must already be open.
        nsd.getDiscoveryListeners(type)!!.single().onServiceFound(info)
        // The resolve listener is looked up by the same info object passed to onServiceFound, so
        // the app must have asked to resolve that service. The resolved copy carries host, port
        // and the id, name and elo TXT attributes.
        nsd.getResolveListeners(info)!!.single().onServiceResolved(NsdServiceInfo().apply {
            // Loopback with port 1 gives a host nothing listens on, which
            // connectionListsHostsFound relies on to make joining fail.
            serviceName = name; serviceType = type; host = InetAddress.getLoopbackAddress(); port = 1
            setAttribute("id", id); setAttribute("name", player); setAttribute("elo", "1700")
        })
    }

    @Test
    fun nameLevelAvatarAndForgetKeys() {
        // Seeded before the first click so the account screen opens with an avatar, one friend u1
        // and a stored key for u1; each is cleared further down.
        ProfileStore.setAvatar("AAAA")
        FriendsStore.recordGame("u1", "Анна", 1500, null, null)
        KnownPeers(app).remember("u1", "key")
        click(R.string.rating_gate_open)

        // The pencil is the last clickable beside the name.
        rule.onNodeWithText(ProfileStore.get().name, useUnmergedTree = true)
            .onSiblings().filter(hasClickAction()).onLast().performClick()
        // The only text-input node on screen is the name field of the editor dialog.
        val field = rule.onNode(hasSetTextAction())
        // A name of only spaces is refused: after save the dialog and its field remain.
        field.performTextReplacement("   ")
        click(R.string.account_name_save)
        field.assertExists()
        field.performTextReplacement("x".repeat(21))
        node("3 / 20").assertExists()
        // Exactly 20 characters is accepted, saved to ProfileStore and shown in place of the old
        // name.
        field.performTextReplacement("y".repeat(20))
        click(R.string.account_name_save)
        assertEquals("y".repeat(20), ProfileStore.get().name)
        node("y".repeat(20)).assertExists()

        scrollClick(R.string.account_choose_level)
        click(R.string.skill_pro)
        // Picking the pro level shows 1800 as the rating and removes the choose-level button once
        // a level is set.
        node("1800").assertExists()
        node(str(R.string.account_choose_level)).assertDoesNotExist()

        // Presence runs, so this player's presence service is published; a reset publishes it anew.
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // Built with the same name and type the app registers, so the shadow can find that
        // registration by its service info.
        val own = NsdServiceInfo().apply { serviceName = "presence-" + ProfileStore.get().playerId; serviceType = "_chesspresence._tcp" }
        // Kept to compare with the listener after the reset.
        val published = nsd.getRegistrationListener(own)!!
        scrollClick(R.string.account_reset_avatar)
        assertNull(ProfileStore.get().avatarBase64)
        // A different listener shows the presence service was registered again, not left as it
        // was.
        assertNotSame(published, nsd.getRegistrationListener(own))
        // With no avatar left, the reset button hides.
        node(str(R.string.account_reset_avatar)).assertDoesNotExist()

        // Forgetting keys first asks for confirmation; only after confirm is u1's stored key gone.
        scrollClick(R.string.account_forget_keys)
        click(R.string.confirm)
        assertNull(KnownPeers(app).keyOf("u1"))
    }

    // Robolectric measures text at about a pixel a character: a narrow screen stands in for a
    // long name's real width.
    @Test
    @Config(qualifiers = "w210dp-h470dp")
    fun pencilShowsBesideALongName() {
        // 20 characters is the longest name the editor accepts, as the first test shows.
        ProfileStore.setName("Ш".repeat(20))
        click(R.string.rating_gate_open)
        // The pencil must stay displayed at its full 18dp width rather than being squeezed out by
        // the name.
        rule.onNodeWithText(ProfileStore.get().name, useUnmergedTree = true).onSiblings().filter(hasClickAction())
            .onLast().assertIsDisplayed().assertWidthIsEqualTo(18.dp).performClick()
        rule.onNode(hasSetTextAction()).assertExists()
    }

    @Test
    fun friendsFavouriteFiltersAndNearbyPeer() {
        // Two recorded friends, neither a favourite nor online at the start.
        FriendsStore.recordGame("u1", "Анна", 1500, null, null)
        FriendsStore.recordGame("u2", "Борис", 1300, null, null)
        click(R.string.tab_friends)
        // The star is the clickable inside Анна's card.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasText("Анна"))).performClick()
        // Only u1 becomes a favourite, so the star toggles just its own card.
        assertEquals(listOf("u1"), FriendsStore.list().filter { it.favorite }.map { it.userId })

        click(R.string.friends_filter_favorites)
        node("Анна").assertExists()
        node("Борис").assertDoesNotExist()
        // Neither friend has announced presence, so the online filter shows the empty-list text.
        click(R.string.friends_filter_online)
        node(str(R.string.friends_filter_empty)).assertExists()
        click(R.string.friends_filter_all)
        node("Борис").assertExists()

        // A presence service for p9, who is not among the recorded friends, arrives while the
        // friends tab is open.
        found("_chesspresence._tcp", "presence-p9", "p9", "Вера")
        // The group header is matched in upper case, as the screen shows it.
        node(str(R.string.friends_group_nearby).uppercase()).assertExists()
        node("Вера").assertExists()
        // The filter chip and Вера's status.
        rule.onAllNodesWithText(str(R.string.friends_online)).assertCountEquals(2)
    }

    @Test
    fun connectionListsHostsFound() {
        // p9 is announced by presence first; the game service found later carries the same player
        // id and name.
        found("_chesspresence._tcp", "presence-p9", "p9", "Вера")
        scrollClick(R.string.vsplayer_title)
        click(R.string.vsplayer_nearby)
        // Opening nearby play starts the search for game hosts, so a discovery listener for the
        // game service type now exists.
        node(str(R.string.connection_searching)).assertExists()
        found("_chessapp._tcp", "chess-p9", "p9", "Вера")
        node("Вера").assertExists()
        // The host entry offers to create a game, so the host listing and the waiting text are
        // both present.
        node(str(R.string.create_game_wait)).assertExists()
        // Nothing listens on the port this host gave: joining it fails on the game screen.
        click(R.string.players_play)
        // waitUntil polls for up to 5 s because the failure only shows once the connection attempt
        // ends, outside the test's direct control.
        rule.waitUntil(5_000) { rule.onAllNodesWithText(str(R.string.connection_failed)).fetchSemanticsNodes().isNotEmpty() }
    }
}
