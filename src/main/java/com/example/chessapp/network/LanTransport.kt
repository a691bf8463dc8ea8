/*
 * Plays a game over the local network. startHost opens a TCP server socket on a free port and
 * publishes it as an NSD service. startDiscovery resolves such services into hosts, and connect
 * opens a socket to one of them. Either path ends in attach, which keeps the socket's writer for
 * send and reads lines into incoming until the link ends. A session counter, read and changed only
 * under the instance lock, ties each background coroutine to the call that launched it, so a newer
 * startHost, connect or close makes older coroutines discard what they hold. Presence runs beside
 * this: announcePresence and discoverPresence publish and find a second service type carrying the
 * player's id, name and elo.
 */
package com.example.chessapp.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.presence.PresencePeer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.io.Writer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

/**
 * Игра по локальной сети: поиск и публикация через NsdManager, партия — одно TCP-соединение,
 * одно сообщение — одна строка UTF-8. Тот же экземпляр публикует и ищет присутствие игроков.
 */
class LanTransport(context: Context) : GameTransport {
    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Blocking accept, connect and readLine run on the IO dispatcher; SupervisorJob keeps one
     * failed coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()
    /**
     * With a subscriber, up to 256 lines can wait unread before emit suspends, which then pauses
     * reading from the socket; with no subscriber, lines are dropped.
     */
    private val _incoming = MutableSharedFlow<String>(extraBufferCapacity = 256)
    override val incoming: SharedFlow<String> = _incoming.asSharedFlow()

    // Guarded by this. Every startHost/connect/close begins a new session; a coroutine that finds
    // a different session number only drops what it holds.
    private var session = 0
    /**
     * Listening socket of the current hosting session; cleared once a peer is accepted.
     */
    private var server: ServerSocket? = null
    /**
     * Set before connect completes and again in attach, so endSession can close it at any point.
     */
    private var socket: Socket? = null
    /**
     * Non-null only while a session is CONNECTED; send reads it to decide whether it can send.
     */
    private var writer: Writer? = null
    private var hostRegistration: Registration? = null
    private var hostDiscovery: Discovery? = null
    /**
     * The presence fields are not touched by endSession, so close leaves presence as it is.
     */
    private var presenceRegistration: Registration? = null
    private var presenceServer: ServerSocket? = null
    private var presenceDiscovery: Discovery? = null

    // Resolved hosts by NSD service name; kept after stopDiscovery/close so connect() still finds them.
    private val hosts = ConcurrentHashMap<String, Pair<NearbyPlayer, InetSocketAddress>>()
    // Presence service name -> playerId, for onServiceLost (which carries no attributes).
    private val presenceIds = ConcurrentHashMap<String, String>()

    /**
     * Port 0 lets the system pick a free port, which is then published.
     */
    override fun startHost() {
        val srv = try {
            ServerSocket(0)
        } catch (e: IOException) {
            NetworkLog.reason(TAG, DisconnectReason.CONNECT_FAILED, e.message)
            _connectionState.value = ConnectionState.FAILED
            return
        }
        // Ending the previous session first closes any earlier link or listener, and s records the
        // session this host belongs to.
        val s = synchronized(this) {
            endSession()
            server = srv
            // Registration publishes at once, as "chess-" followed by the player id, on the chosen
            // port.
            hostRegistration = Registration(GAME_TYPE, "chess-", srv.localPort)
            _connectionState.value = ConnectionState.CONNECTING
            session
        }
        // accept blocks until a peer arrives; if endSession closes srv in the meantime, accept
        // throws and endIfCurrent ignores the stale session.
        scope.launch {
            val peer = try {
                srv.accept()
            } catch (e: IOException) {
                return@launch endIfCurrent(s, ConnectionState.FAILED, DisconnectReason.CONNECT_FAILED, e.message)
            }
            // One peer only: the host stops being offered once it is taken.
            synchronized(this@LanTransport) {
                // When the session has moved on, endSession has already cleared these fields.
                if (s == session) {
                    hostRegistration?.unregister()
                    hostRegistration = null
                    server = null
                }
            }
            // Closing the listening socket leaves the accepted peer socket open.
            srv.close()
            // attach checks the session again and closes the peer if it is stale.
            attach(peer, s)
        }
    }

    /**
     * Each call starts from an empty list: the previous discovery is stopped and hosts cleared.
     */
    override fun startDiscovery(onFound: (List<NearbyPlayer>) -> Unit) {
        stopDiscovery()
        hosts.clear()
        // onFound always receives the whole current list, not just the change.
        val report = { onFound(hosts.values.map { it.first }) }
        val discovery = Discovery(GAME_TYPE, { info, id ->
            @Suppress("DEPRECATION") // getHostAddresses needs API 34
            val address = info.host
            // A resolved service without a host address is not listed.
            if (address != null) {
                // The name falls back to the service name and elo to 0 when the attributes are
                // missing.
                val player = NearbyPlayer(info.serviceName, info.attr("name") ?: info.serviceName, info.elo(), id)
                // Keyed by service name, so a host resolved again replaces its earlier entry.
                hosts[info.serviceName] = player to InetSocketAddress(address, info.port)
                report()
            }
        }, { name -> if (hosts.remove(name) != null) report() })
        synchronized(this) { hostDiscovery = discovery }
    }

    override fun stopDiscovery() {
        synchronized(this) {
            hostDiscovery?.stop()
            hostDiscovery = null
        }
    }

    /**
     * endpointId is the NSD service name that discovery used as the key in hosts.
     */
    override fun connect(endpointId: String) {
        val target = hosts[endpointId]?.second
        val peer = Socket()
        val s = synchronized(this) {
            endSession()
            socket = peer // so close() can abort the connect
            _connectionState.value = ConnectionState.CONNECTING
            session
        }
        // An unknown id still ends the earlier session: the state goes CONNECTING and then FAILED
        // with SERVICE_NOT_FOUND.
        if (target == null) return endIfCurrent(s, ConnectionState.FAILED, DisconnectReason.SERVICE_NOT_FOUND, endpointId)
        scope.launch {
            try {
                // Gives up after CONNECT_TIMEOUT_MS, 10 seconds; close during the attempt makes it
                // throw, and the stale session is ignored.
                peer.connect(target, CONNECT_TIMEOUT_MS)
            } catch (e: IOException) {
                return@launch endIfCurrent(s, ConnectionState.FAILED, DisconnectReason.CONNECT_FAILED, e.message)
            }
            attach(peer, s)
        }
    }

    /**
     * Returns false when no session is CONNECTED, since writer is then null.
     */
    override suspend fun send(text: String): Boolean = withContext(Dispatchers.IO) {
        // The writer is read under the instance lock, but the write happens outside it, so a slow
        // write never blocks session changes.
        val out = synchronized(this@LanTransport) { writer } ?: return@withContext false
        try {
            // Locking the writer keeps concurrent sends from interleaving their lines.
            synchronized(out) {
                // The newline ends the message for the peer's readLine, so text must not itself
                // contain one, or it arrives as two messages.
                out.write(text + "\n")
                out.flush()
            }
            // Counts the UTF-8 bytes of the text, without the newline.
            NetworkMetrics.messageSent(text.toByteArray().size)
            true
        } catch (e: IOException) {
            NetworkLog.event(TAG, "не отправлено: ${e.message}")
            false
        }
    }

    /**
     * Presence registration and discovery keep running; only game hosting, discovery and the link
     * end.
     */
    override fun close() {
        stopDiscovery()
        synchronized(this) {
            endSession()
            _connectionState.value = ConnectionState.DISCONNECTED
        }
    }

    /** Re-registers the published services with the current profile. */
    fun republishProfile() {
        // Only services already published are renewed, each reading the profile again; a null
        // registration stays null.
        synchronized(this) {
            hostRegistration = hostRegistration?.renewed()
            presenceRegistration = presenceRegistration?.renewed()
        }
    }

    /**
     * Calling it again while published does nothing.
     */
    fun announcePresence() {
        synchronized(this) {
            if (presenceRegistration != null) return
            // NSD needs a real port; nobody connects to it.
            val srv = presenceServer ?: try {
                ServerSocket(0).also { presenceServer = it }
            } catch (e: IOException) {
                return NetworkLog.event(TAG, "присутствие не опубликовано: ${e.message}")
            }
            presenceRegistration = Registration(PRESENCE_TYPE, "presence-", srv.localPort)
        }
    }

    fun withdrawPresence() {
        synchronized(this) {
            presenceRegistration?.unregister()
            presenceRegistration = null
            presenceServer?.close()
            presenceServer = null
        }
    }

    /**
     * Only services with an "id" attribute are reported; presenceIds remembers the id by service
     * name so onLost can be given the id.
     */
    fun discoverPresence(onPeer: (PresencePeer) -> Unit, onLost: (String) -> Unit) {
        stopPresenceDiscovery()
        val discovery = Discovery(PRESENCE_TYPE, { info, id ->
            if (id != null) {
                presenceIds[info.serviceName] = id
                onPeer(PresencePeer(id, info.attr("name") ?: info.serviceName, info.elo()))
            }
        }, { name -> presenceIds.remove(name)?.let(onLost) })
        synchronized(this) { presenceDiscovery = discovery }
    }

    fun stopPresenceDiscovery() {
        synchronized(this) {
            presenceDiscovery?.stop()
            presenceDiscovery = null
        }
    }

    /** Runs the link until it ends; reads lines into [incoming]. */
    private suspend fun attach(peer: Socket, s: Int) {
        // A socket that arrives after a newer session has begun is closed and ignored.
        synchronized(this) {
            if (s != session) return peer.close()
            socket = peer
            // Messages are written as UTF-8; send flushes after each one.
            writer = peer.getOutputStream().bufferedWriter()
            _connectionState.value = ConnectionState.CONNECTED
        }
        NetworkMetrics.connected()
        NetworkLog.event(TAG, "соединение с ${peer.inetAddress.hostAddress}")
        // readLine returning null means the peer closed its side, giving PEER_CLOSED; an
        // IOException, including one caused by endSession closing the socket, gives LINK_LOST.
        val reason = try {
            val reader = peer.getInputStream().bufferedReader()
            while (true) {
                val line = reader.readLine() ?: break
                NetworkMetrics.messageReceived(line.toByteArray().size)
                _incoming.emit(line)
            }
            DisconnectReason.PEER_CLOSED
        } catch (e: IOException) {
            DisconnectReason.LINK_LOST
        }
        NetworkMetrics.disconnected()
        // When endSession already ended this session, endIfCurrent does nothing, so an intended
        // close is not reported as a lost link.
        endIfCurrent(s, ConnectionState.DISCONNECTED, reason)
    }

    /** Ends session [s] with [state]; does nothing when a newer session has begun. */
    private fun endIfCurrent(s: Int, state: ConnectionState, reason: DisconnectReason, detail: String? = null) {
        // Example: a host captures s = 1, and close raises session to 2; when accept then fails,
        // endIfCurrent(1, …) returns without touching the state.
        synchronized(this) {
            if (s != session) return
            endSession()
            NetworkLog.reason(TAG, reason, detail) // before the state, so a watcher of the state reads this reason
            _connectionState.value = state
        }
    }

    // Caller holds the lock.
    private fun endSession() {
        // Raising the number first makes every coroutine holding an older number discard its
        // result.
        session++
        hostRegistration?.unregister()
        hostRegistration = null
        // Closing these sockets makes a blocked accept, connect or readLine throw, which ends its
        // coroutine.
        server?.close()
        socket?.close()
        server = null
        socket = null
        writer = null
    }

    /**
     * Any RuntimeException from an NSD call is logged and not rethrown.
     */
    private inline fun nsdCall(block: () -> Unit) = try {
        block()
    } catch (e: RuntimeException) {
        // NsdManager throws for a listener it does not know (e.g. one whose start failed).
        NetworkLog.event(TAG, "NSD: $e")
    }

    /**
     * Null when the attribute is missing; otherwise its bytes decoded as UTF-8.
     */
    private fun NsdServiceInfo.attr(key: String) = attributes[key]?.toString(Charsets.UTF_8)

    /**
     * 0 when elo is missing or not a number.
     */
    private fun NsdServiceInfo.elo() = attr("elo")?.toIntOrNull() ?: 0

    /** This player's service "<prefix><playerId>" of [type], registered at once. */
    private inner class Registration(
        private val type: String,
        private val prefix: String,
        private val port: Int,
    ) : NsdManager.RegistrationListener {
        /**
         * The profile is read once, here; later profile changes reach the network only through
         * renewed.
         */
        init {
            nsdCall {
                val profile = ProfileStore.get()
                val info = NsdServiceInfo().apply {
                    serviceName = prefix + profile.playerId
                    serviceType = type
                    port = this@Registration.port
                    setAttribute("id", profile.playerId)
                    setAttribute("name", profile.name)
                    setAttribute("elo", profile.elo.toString())
                }
                nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, this)
            }
        }

        fun unregister() = nsdCall { nsd.unregisterService(this) }

        /**
         * The old listener is unregistered, and a new one with the same type, prefix and port is
         * registered from the current profile.
         */
        fun renewed(): Registration {
            unregister()
            return Registration(type, prefix, port)
        }

        override fun onServiceRegistered(info: NsdServiceInfo) = NetworkLog.event(TAG, "опубликован ${info.serviceName}")
        override fun onRegistrationFailed(info: NsdServiceInfo, code: Int) =
            NetworkLog.event(TAG, "не опубликован ${info.serviceName}: код $code")
        override fun onServiceUnregistered(info: NsdServiceInfo) {}
        override fun onUnregistrationFailed(info: NsdServiceInfo, code: Int) {}
    }

    /**
     * Discovery of [type], started at once. Each found service is resolved; [onResolved] gets it
     * with its "id" attribute, except this player's own.
     */
    private inner class Discovery(
        type: String,
        private val onResolved: (NsdServiceInfo, String?) -> Unit,
        private val onLost: (String) -> Unit,
    ) : NsdManager.DiscoveryListener {
        /**
         * Volatile because NSD callbacks arrive on other threads; once stop clears it, pending
         * resolves and retries discard their results.
         */
        @Volatile private var active = true

        init {
            nsdCall { nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, this) }
        }

        fun stop() {
            active = false
            nsdCall { nsd.stopServiceDiscovery(this) }
        }

        /**
         * Each found service is resolved before it is reported; the player's own service is
         * skipped by comparing its "id" with the profile's player id.
         */
        @Suppress("DEPRECATION") // registerServiceInfoCallback needs API 34
        override fun onServiceFound(info: NsdServiceInfo): Unit = nsdCall {
            nsd.resolveService(info, object : NsdManager.ResolveListener {
                override fun onServiceResolved(resolved: NsdServiceInfo) {
                    val id = resolved.attr("id")
                    // A service without an "id" attribute passes this check with a null id; the
                    // callback decides what to do with it.
                    if (active && id != ProfileStore.get().playerId) onResolved(resolved, id)
                }

                override fun onResolveFailed(failed: NsdServiceInfo, code: Int) {
                    // Before API 34 only one resolve runs at a time: try again shortly.
                    if (active && code == NsdManager.FAILURE_ALREADY_ACTIVE) {
                        // Resolving starts again after RESOLVE_RETRY_MS, 300 ms, and keeps
                        // retrying while the discovery is active and the failure repeats.
                        scope.launch { delay(RESOLVE_RETRY_MS); onServiceFound(info) }
                    } else NetworkLog.event(TAG, "адрес ${failed.serviceName} не найден: код $code")
                }
            })
        }

        /**
         * The name is passed on only while active; the callback maps it to its own entry.
         */
        override fun onServiceLost(info: NsdServiceInfo) {
            if (active) onLost(info.serviceName)
        }

        override fun onStartDiscoveryFailed(type: String, code: Int) = NetworkLog.event(TAG, "поиск $type не начат: код $code")
        override fun onDiscoveryStarted(type: String) {}
        override fun onDiscoveryStopped(type: String) {}
        override fun onStopDiscoveryFailed(type: String, code: Int) {}
    }

    private companion object {
        const val TAG = "LAN"
        const val GAME_TYPE = "_chessapp._tcp"
        const val PRESENCE_TYPE = "_chesspresence._tcp"
        /**
         * Connect timeout in milliseconds, 10 seconds.
         */
        const val CONNECT_TIMEOUT_MS = 10_000
        const val RESOLVE_RETRY_MS = 300L
    }
}
