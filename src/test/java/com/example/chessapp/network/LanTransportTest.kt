/*
 * Runs two LanTransports in one JVM over loopback TCP, with the test standing in for NsdManager by
 * calling the listeners the shadow recorded. The host registers a service and the test reads its
 * port from the shadow. discoverHost then delivers a found event and a resolved address to the
 * joiner's discovery, after which connect can refer to the host by its service name. The tests
 * check ordered line delivery both ways, the peer-closed report, and a failed connect to a port
 * with no listener.
 */
package com.example.chessapp.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.data.ProfileStore
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket

/** Two transports in one process; the test plays NsdManager through the recorded listeners. */
@RunWith(RobolectricTestRunner::class)
class LanTransportTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val nsd = shadowOf(context.getSystemService(Context.NSD_SERVICE) as NsdManager)

    /** Lets [joiner] discover a host "chess-host" listening on [port]; returns what it reported. */
    private fun discoverHost(joiner: LanTransport, port: Int): List<NearbyPlayer> {
        var found = emptyList<NearbyPlayer>()
        // found takes each list the callback reports; the test expects it to be set by the time
        // the resolve listener returns.
        joiner.startDiscovery { found = it }
        val info = NsdServiceInfo().apply { serviceName = "chess-host"; serviceType = TYPE }
        // single() asserts that the joiner registered exactly one discovery listener for the type.
        nsd.getDiscoveryListeners(TYPE)!!.single().onServiceFound(info)
        nsd.getResolveListeners(info)!!.single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = "chess-host"; serviceType = TYPE
            host = InetAddress.getLoopbackAddress(); this.port = port
            // These attributes become the NearbyPlayer fields, with elo parsed to an Int.
            setAttribute("id", "host"); setAttribute("name", "Аня"); setAttribute("elo", "1500")
        })
        return found
    }

    /**
     * Suspends until the state flow reaches the given state, and fails after 5 s.
     */
    private suspend fun LanTransport.awaitState(state: ConnectionState) =
        withTimeout(5_000) { connectionState.first { it == state } }

    @Test
    fun hostAndJoinerExchangeLinesInOrderAndSeeClose() = runBlocking {
        ProfileStore.init(context)
        val host = LanTransport(context)
        val joiner = LanTransport(context)
        // Both collectors subscribe before anything starts, so no line is missed; take sets how
        // many lines each waits for.
        val atHost = async(start = CoroutineStart.UNDISPATCHED) { host.incoming.take(3).toList() }
        val atJoiner = async(start = CoroutineStart.UNDISPATCHED) { joiner.incoming.take(1).toList() }
        host.startHost()
        // The host registers under "chess-" plus the profile's playerId, and the shadow finds that
        // registration by an info with the same name and type.
        val key = NsdServiceInfo().apply { serviceName = "chess-" + ProfileStore.get().playerId; serviceType = TYPE }
        val port = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!.port

        assertEquals(listOf(NearbyPlayer("chess-host", "Аня", 1500, "host")), discoverHost(joiner, port))
        joiner.connect("chess-host")
        host.awaitState(ConnectionState.CONNECTED)
        joiner.awaitState(ConnectionState.CONNECTED)
        // send returns true while the link is up.
        listOf("один", "два", "три").forEach { assertEquals(true, joiner.send(it)) }
        assertEquals(true, host.send("ответ"))
        withTimeout(5_000) {
            assertEquals(listOf("один", "два", "три"), atHost.await())
            assertEquals(listOf("ответ"), atJoiner.await())
        }

        // The host must see the joiner's close as PEER_CLOSED, after which send returns false.
        joiner.close()
        host.awaitState(ConnectionState.DISCONNECTED)
        assertEquals(DisconnectReason.PEER_CLOSED, NetworkLog.lastReason.value)
        assertEquals(false, host.send("после"))
        host.close()
    }

    @Test
    fun connectingToClosedPortFails() = runBlocking {
        val joiner = LanTransport(context)
        // ServerSocket(0) binds a free port and use closes it again, leaving a port with no
        // listener.
        discoverHost(joiner, ServerSocket(0).use { it.localPort })
        joiner.connect("chess-host")
        joiner.awaitState(ConnectionState.FAILED)
        assertEquals(DisconnectReason.CONNECT_FAILED, NetworkLog.lastReason.value)
    }

    private companion object {
        const val TYPE = "_chessapp._tcp"
    }
}
