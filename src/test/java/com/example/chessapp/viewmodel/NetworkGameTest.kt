/*
 * Plays full network games between two GameViewModels, with white hosting on one LanTransport and
 * black joining on another over loopback while the test acts as NSD. Every game test starts with
 * connect, which waits until both handshakes reach PLAYING. The view models update on the main
 * looper, so waitFor keeps idling it while it polls. setUp initialises the stores before the view
 * models, and tearDown closes both links after each test. Both players share the process's one
 * profile, so each sees this device's own name and id as the opponent.
 */
package com.example.chessapp.viewmodel

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.GameMessage
import com.example.chessapp.network.LanTransport
import com.example.chessapp.security.KnownPeers
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Two players over two LanTransports on loopback; the test plays NSD. */
@RunWith(RobolectricTestRunner::class)
class NetworkGameTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val hostLink = LanTransport(context)
    private val joinLink = LanTransport(context)
    private val white = GameViewModel()
    private val black = GameViewModel()
    /**
     * Shortcut for the current UI state of either view model.
     */
    private val GameViewModel.state get() = uiState.value

    @Before
    fun setUp() {
        ProfileStore.init(context)
        FriendsStore.init(context)
        white.init(context)
        black.init(context)
    }

    @After
    fun tearDown() {
        hostLink.close()
        joinLink.close()
    }

    /**
     * Polls every 5 ms, running pending main-looper work each time, and throws once 10 s have
     * passed.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Starts white as host and fetches the port it registered. It then feeds found and resolved
     * events to black's discovery and has black join by service name.
     */
    @Suppress("DEPRECATION") // NsdServiceInfo.host: what NSD resolves before API 34
    private fun connect() {
        white.startVsPlayerNetwork(hostLink, PieceColor.WHITE, TimeControl.NO_LIMIT, start = true)
        val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
        val service = NsdServiceInfo().apply {
            serviceName = "chess-" + ProfileStore.get().playerId
            serviceType = "_chessapp._tcp"
        }
        // The shadow returns the registration whose info matches this name and type.
        val registered = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(service))
        joinLink.startDiscovery {}
        nsd.getDiscoveryListeners(service.serviceType)!!.forEach { it.onServiceFound(service) }
        // Both players share this process's profile, so the host gets another id to be listed.
        val resolved = NsdServiceInfo().apply {
            serviceName = service.serviceName
            host = InetAddress.getLoopbackAddress()
            port = registered!!.port
            setAttribute("id", "host")
        }
        nsd.getResolveListeners(service)!!.forEach { it.onServiceResolved(resolved) }
        // Black passes its own time control; movesChatDrawOfferAndResign checks that the host's is
        // used instead.
        black.startVsPlayerNetwork(joinLink, PieceColor.BLACK, TimeControl.RAPID_10_0, start = false, endpointId = service.serviceName)
        waitFor { white.state.handshake == HandshakeState.PLAYING && black.state.handshake == HandshakeState.PLAYING }
    }

    @Test
    fun movesChatDrawOfferAndResign() {
        connect()
        assertEquals(ProfileStore.get().name, black.state.opponentProfile?.name)
        // The opponent is recorded once it has proved its key.
        waitFor { FriendsStore.list().any { it.userId == ProfileStore.get().playerId } }
        // The joiner plays the host's time control.
        assertTrue(black.state.clockState!!.blackMillis > TimeControl.RAPID_10_0.baseMillis)
        // 12 → 28 is e2–e4 and 52 → 36 is e7–e5, with squares counted from a1 = 0 along the ranks.
        white.onSquareClick(12)
        white.onSquareClick(28)
        waitFor { black.state.lastMove == Move(12, 28) }
        black.onSquareClick(52)
        black.onSquareClick(36)
        waitFor { white.state.lastMove == Move(52, 36) }
        black.sendChatMessage("привет")
        waitFor { white.state.unreadChatCount == 1 }
        // The chat arrives on white's side as the only entry and counts as unread.
        assertEquals(ChatEntry(false, "привет", null), white.state.chatMessages.single())
        white.offerDraw()
        waitFor { black.state.drawOfferFromOpponent }
        // Declining clears the flag for the offer white sent.
        black.respondToDrawOffer(false)
        waitFor { !white.state.drawOfferSentByMe }
        black.resign()
        waitFor { white.state.status == GameStatus.RESIGNATION }
        // Both sides record Black as the side that resigned.
        assertEquals(PieceColor.BLACK, white.state.resignedSide)
        assertEquals(PieceColor.BLACK, black.state.resignedSide)
    }

    @Test
    fun changedKeyOfKnownPlayerIsUntrusted() {
        val id = ProfileStore.get().playerId
        // A different key is remembered for this player id before connecting, so the key each side
        // proves does not match it.
        KnownPeers(context).remember(id, "b2xkIGtleQ==")
        connect()
        assertTrue(white.state.opponentUntrusted && black.state.opponentUntrusted)
        // Connecting does not replace the remembered key with the new one.
        assertEquals("b2xkIGtleQ==", KnownPeers(context).keyOf(id))
    }

    @Test
    fun closedSocketShowsDisconnected() {
        connect()
        // Closing the joiner's socket must show DISCONNECTED on the host, while the game stays
        // started.
        joinLink.close()
        waitFor { white.state.connectionState == ConnectionState.DISCONNECTED }
        assertTrue(white.state.gameStarted)
    }

    @Test
    fun messagesAreOneLine() {
        val chat = GameMessage.Chat("две\nстроки")
        // Encoding must escape the newline so the message fits on one line, and decoding must give
        // back an equal message.
        assertEquals(chat, GameMessage.decode(chat.encode().also { assertTrue('\n' !in it) }))
        // Malformed JSON decodes to null.
        assertNull(GameMessage.decode("{not json"))
    }
}
