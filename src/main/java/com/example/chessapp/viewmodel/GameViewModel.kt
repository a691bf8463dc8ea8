/*
 * Drives every game mode and the puzzles through one StateFlow of GameUiState that the screens
 * observe. Board input goes from onSquareClick to play and then applyMove, which updates the
 * board, the position history and the clock, asks the engine for the status, and then either
 * finishes the game or lets the AI answer. Puzzles divert to puzzleMove, and network moves are
 * queued to the peer first. A network game runs from startVsPlayerNetwork through a connected
 * link, the Hello exchange and the signed Proofs to begin, with every incoming message handled in
 * onMessage. begin, halt, finish and clear form the shared lifecycle.
 */
package com.example.chessapp.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.ai.ChessAi
import com.example.chessapp.clock.ChessClock
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.GameMessage
import com.example.chessapp.network.GameTransport
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.security.KnownPeers
import com.example.chessapp.security.PeerTrust
import com.example.chessapp.stats.Stats
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The clock display and the flag check run every 200 ms, so running out of time is noticed up to
 * that much later.
 */
private const val TICK_MS = 200L
private const val PUZZLE_REPLY_MS = 400L
/**
 * How long after the game starts the peer has to deliver a Proof before it is marked unverified.
 */
private const val PROOF_TIMEOUT_MS = 10_000L

/** The one state holder of every game mode and of the puzzles. */
class GameViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(GameUiState())
    val uiState: StateFlow<GameUiState> = _uiState.asStateFlow()

    /**
     * Application context from init; the network paths dereference it with !!, so init must run
     * before a network game starts.
     */
    private var appContext: Context? = null
    /**
     * Position key of every position reached in the current game, handed to ChessEngine.status
     * after each move.
     */
    private var history = mutableListOf<String>()
    private var clock: ChessClock? = null
    private var ticker: Job? = null
    // The AI's answer or the puzzle's scripted reply.
    private var moveJob: Job? = null
    /**
     * Kept from the last start call for rematchVsAi; timeControl is also sent to the peer in
     * Hello.
     */
    private var difficulty = AiDifficulty.MEDIUM
    private var timeControl = TimeControl.RAPID_10_0
    private var net: NetSession? = null

    /** One network link: its collectors and timers, and a queue that keeps outgoing messages in order. */
    private inner class NetSession(val transport: GameTransport, val host: Boolean) {
        /**
         * A child of viewModelScope's Job: clearing the ViewModel cancels it, while cancelling it
         * alone stops only this session's collectors and proof timer.
         */
        val job = Job(viewModelScope.coroutineContext[Job])
        val scope = CoroutineScope(viewModelScope.coroutineContext + job)
        /**
         * Unlimited, so trySend never waits, and messages reach the transport in the order that
         * send was called.
         */
        val out = Channel<String>(Channel.UNLIMITED)
        /**
         * Launched in viewModelScope rather than scope, so cancelling job does not stop it; it
         * ends once out is closed and drained, which lets Leave go out after the session is
         * cancelled.
         */
        val sender = viewModelScope.launch { for (text in out) transport.send(text) }
        /**
         * Random per session; the peer must sign it to show that it holds the key from its Hello.
         */
        val nonce = UUID.randomUUID().toString()
        /**
         * Both the link reaching CONNECTED and the peer's Hello trigger our Hello; this flag keeps
         * it to one.
         */
        var helloSent = false
        var peer: GameMessage.Hello? = null
        /**
         * Set when any Proof arrives after the Hello, valid or not, so the timeout does not
         * overwrite the verification result.
         */
        var proved = false
        fun send(message: GameMessage) = out.trySend(message.encode())
    }

    /**
     * update reapplies change to the latest value if another writer got in between, so the ticker
     * and the message handlers do not drop each other's fields.
     */
    private fun set(change: GameUiState.() -> GameUiState) = _uiState.update(change)

    fun init(context: Context) {
        if (appContext == null) appContext = context.applicationContext
    }

    fun startVsAi(difficulty: AiDifficulty, playerColor: PieceColor, timeControl: TimeControl) {
        this.difficulty = difficulty
        clear()
        begin(GameUiState(mode = GameMode.VS_AI, myColor = playerColor, gameStarted = true), timeControl)
        // If the player chose Black, the AI is White and moves at once; otherwise aiReply returns
        // without doing anything.
        aiReply()
    }

    fun rematchVsAi() = startVsAi(difficulty, _uiState.value.myColor, timeControl)

    fun startVsPlayerLocal(timeControl: TimeControl, boardOrientation: PieceColor) {
        clear()
        begin(GameUiState(mode = GameMode.VS_PLAYER_LOCAL, myColor = boardOrientation, gameStarted = true), timeControl)
    }

    /** Starts from the initial position with White's clock running. */
    private fun begin(state: GameUiState, control: TimeControl) {
        // Stops the previous ticker and any pending AI or puzzle move before the new state is
        // written.
        halt()
        timeControl = control
        history = mutableListOf(state.board.positionKey())
        val c = ChessClock(control).also { it.start(PieceColor.WHITE) }
        clock = c
        _uiState.value = state.copy(clockState = c.state())
        ticker = viewModelScope.launch {
            while (true) {
                set { copy(clockState = c.state()) }
                val flagged = c.flagged()
                // Each device of a network game rules on its own clock only (the other one also
                // counts the link's delay), and tells the peer.
                if (flagged != null && (net == null || flagged == _uiState.value.myColor)) {
                    net?.send(GameMessage.Flag)
                    // finish calls halt, which cancels this ticker; returning here ends the loop.
                    return@launch finish(GameStatus.TIMEOUT) { copy(timedOutSide = flagged) }
                }
                delay(TICK_MS)
            }
        }
    }

    /** Stops the clock and any pending AI or puzzle move. */
    private fun halt() {
        moveJob?.cancel()
        ticker?.cancel()
        clock?.let { c -> c.stop(); set { copy(clockState = c.state()) } }
        // With clock null, later applyMove calls no longer charge time.
        clock = null
        set { copy(aiThinking = false, puzzleAutoMoving = false) }
    }

    private fun clear() {
        halt()
        endSession()
    }

    private fun finish(status: GameStatus, change: GameUiState.() -> GameUiState = { this }) {
        halt()
        set {
            // change runs first and the copy after it, so status, selection, promotion and draw
            // offers always end up as set here.
            change().copy(
                status = status, selectedSquare = null, legalTargetsFromSelected = emptySet(),
                pendingPromotion = null, drawOfferSentByMe = false, drawOfferFromOpponent = false,
            )
        }
    }

    // ---- board input ----

    private fun acceptsInput(s: GameUiState) = s.status == GameStatus.ONGOING && s.pendingPromotion == null &&
        when (s.mode) {
            GameMode.VS_PLAYER_LOCAL -> true
            GameMode.VS_AI -> !s.aiThinking && s.board.sideToMove == s.myColor
            // Network input needs a finished handshake, a present opponent, a connected link and
            // the player's turn, so a dropped link freezes the board without ending the game.
            GameMode.VS_PLAYER_NETWORK -> s.handshake == HandshakeState.PLAYING && !s.opponentLeft &&
                s.connectionState == ConnectionState.CONNECTED && s.board.sideToMove == s.myColor
            GameMode.PUZZLE -> s.puzzleStarted && !s.puzzleAutoMoving && !s.puzzleSolved &&
                !s.puzzleFailedAttempt && s.board.sideToMove == s.myColor
        }

    fun onSquareClick(square: Int) {
        val s = _uiState.value
        if (!acceptsInput(s)) return
        val from = s.selectedSquare
        if (from != null && square in s.legalTargetsFromSelected) {
            // If a legal move to this square carries a promotion piece, the player must choose the
            // piece first.
            val promotes = ChessEngine.legalMovesFrom(s.board, from).any { it.to == square && it.promotion != null }
            if (promotes) {
                // The pending move has no piece yet; acceptsInput refuses clicks until
                // choosePromotion or cancelPromotion clears it.
                set { copy(pendingPromotion = Move(from, square), selectedSquare = null, legalTargetsFromSelected = emptySet()) }
            } else {
                play(Move(from, square))
            }
            return
        }
        // Own piece of the side to move: (re)select it; anything else deselects.
        val own = s.board[square]?.color == s.board.sideToMove
        set {
            copy(
                selectedSquare = if (own) square else null,
                legalTargetsFromSelected =
                    if (own) ChessEngine.legalMovesFrom(board, square).map { it.to }.toSet() else emptySet(),
            )
        }
    }

    fun choosePromotion(type: PieceType) {
        val pending = _uiState.value.pendingPromotion ?: return
        set { copy(pendingPromotion = null) }
        play(Move(pending.from, pending.to, type))
    }

    fun cancelPromotion() = set { copy(pendingPromotion = null) }

    /** A move made on this device's board. */
    private fun play(move: Move) {
        if (_uiState.value.mode == GameMode.PUZZLE) return puzzleMove(move)
        // The move is queued to the peer before it is applied here; outside network games net is
        // null and nothing is sent.
        net?.send(GameMessage.MoveMsg(move.toUci()))
        applyMove(move)
    }

    private fun applyMove(move: Move) {
        val s = _uiState.value
        val board = ChessEngine.applyMove(s.board, move)
        history += board.positionKey()
        // The clock is charged to the side that just moved, read from the board as it was before
        // the move.
        clock?.onMoveMade(s.board.sideToMove)
        set {
            copy(
                board = board, lastMove = move, selectedSquare = null, legalTargetsFromSelected = emptySet(),
                pendingPromotion = null, clockState = clock?.state(),
            )
        }
        val status = if (s.mode == GameMode.PUZZLE) GameStatus.ONGOING else ChessEngine.status(board, history)
        // aiReply returns at once unless this is an AI game and the AI is now to move.
        if (status != GameStatus.ONGOING) finish(status) else aiReply()
    }

    private fun aiReply() {
        val s = _uiState.value
        if (s.mode != GameMode.VS_AI || s.board.sideToMove == s.myColor) return
        set { copy(aiThinking = true) }
        moveJob = viewModelScope.launch {
            // The search runs on the Default dispatcher against the board captured before launch,
            // which keeps the main thread free.
            val move = withContext(Dispatchers.Default) { ChessAi.bestMove(s.board, difficulty) }
            set { copy(aiThinking = false) }
            // A null move applies nothing; because halt cancels moveJob, a late answer never lands
            // in a new game.
            move?.let(::applyMove)
        }
    }

    // ---- puzzles ----

    fun startPuzzle(puzzle: Puzzle) {
        clear()
        val board = Board.fromFen(puzzle.fen)
        history = mutableListOf()
        Stats.setLastPuzzleId(puzzle.id)
        // begin is not called, so puzzles run without a clock; the player plays whichever side is
        // to move in the FEN.
        _uiState.value = GameUiState(mode = GameMode.PUZZLE, board = board, myColor = board.sideToMove, puzzle = puzzle)
    }

    fun beginPuzzle() = set { copy(puzzleStarted = true) }

    // A wrong move is never applied, so clearing the flag restores the attempt.
    fun resetPuzzleAttempt() = set { copy(puzzleFailedAttempt = false) }

    fun showPuzzleHint() {
        val s = _uiState.value
        // Past the last solution move there is no hint; otherwise the hint is the origin square of
        // the next expected move.
        val uci = s.puzzle?.solutionUci?.getOrNull(s.puzzleMoveIndex) ?: return
        set { copy(puzzleHintFrom = Move.fromUci(uci)?.from) }
    }

    fun revealPuzzleSolution() = set { copy(puzzleSolutionRevealed = true) }

    private fun puzzleMove(move: Move) {
        val s = _uiState.value
        val solution = s.puzzle?.solutionUci ?: return
        // Only the exact UCI of the expected move counts; any other legal move is rejected without
        // touching the board.
        if (move.toUci() != solution.getOrNull(s.puzzleMoveIndex)) {
            return set { copy(puzzleFailedAttempt = true, selectedSquare = null, legalTargetsFromSelected = emptySet()) }
        }
        puzzleStep(move)
        // A solution of odd length ends on the player's move, so no reply follows.
        if (_uiState.value.puzzleSolved) return
        set { copy(puzzleAutoMoving = true) }
        moveJob = viewModelScope.launch {
            delay(PUZZLE_REPLY_MS)
            // Example with four solution moves: the player plays index 0 and puzzleStep raises the
            // index to 1; this reply plays index 1 and leaves 2. After the player's index 2 and
            // this reply's index 3, the index is 4 and the puzzle is solved.
            Move.fromUci(solution[_uiState.value.puzzleMoveIndex])?.let(::puzzleStep)
            set { copy(puzzleAutoMoving = false) }
        }
    }

    /** Plays the next solution move; after the last one the puzzle is solved. */
    private fun puzzleStep(move: Move) {
        // In puzzle mode applyMove neither ends the game nor asks the AI, so only the index below
        // moves the puzzle on.
        applyMove(move)
        val s = _uiState.value
        val puzzle = s.puzzle ?: return
        val index = s.puzzleMoveIndex + 1
        val solved = index >= puzzle.solutionUci.size
        set { copy(puzzleMoveIndex = index, puzzleSolved = solved, puzzleHintFrom = null) }
    }

    // ---- network game ----

    fun startVsPlayerNetwork(
        transport: GameTransport,
        playerColor: PieceColor,
        timeControl: TimeControl,
        start: Boolean,
        endpointId: String? = null,
    ) {
        clear()
        this.timeControl = timeControl
        // The state is reset with gameStarted false; it becomes true only when the peer's Hello
        // arrives.
        _uiState.value = GameUiState(
            mode = GameMode.VS_PLAYER_NETWORK, myColor = playerColor,
            connectionState = ConnectionState.CONNECTING, handshake = HandshakeState.WAITING,
        )
        // start marks this device as host; only a joiner later takes the host's time control.
        val n = NetSession(transport, start)
        net = n
        // Collect before the link starts, so no message is missed.
        n.scope.launch(start = CoroutineStart.UNDISPATCHED) { transport.incoming.collect { onMessage(n, it) } }
        if (start) transport.startHost() else transport.connect(requireNotNull(endpointId))
        n.scope.launch { transport.connectionState.collect { onLink(n, it) } }
    }

    private fun onLink(n: NetSession, state: ConnectionState) {
        set { copy(connectionState = state) }
        when (state) {
            ConnectionState.CONNECTED -> sendHello(n)
            // A lost or failed link stops the clock and pending work but keeps the session and its
            // collectors.
            ConnectionState.DISCONNECTED, ConnectionState.FAILED -> halt()
            ConnectionState.CONNECTING -> Unit
        }
    }

    private fun sendHello(n: NetSession) {
        if (n.helloSent) return
        n.helloSent = true
        val p = ProfileStore.get()
        // Our Hello carries our player id and profile, our public key, the nonce the peer must
        // sign, and the time control label.
        n.send(
            GameMessage.Hello(
                p.playerId, p.name, p.elo, p.avatarBase64, p.backgroundBase64,
                DeviceKeys.publicKeyBase64(appContext!!), n.nonce, timeControl.label,
            )
        )
    }

    /** The peer's hello: trust check, proof of our key, then the game starts. */
    private fun onHello(n: NetSession, h: GameMessage.Hello) {
        if (n.peer != null) return
        n.peer = h
        val context = appContext!!
        // Our Hello goes first if the link-state path has not sent it yet, so the peer has our
        // Hello before our Proof reaches it; onMessage drops a Proof that arrives without a Hello.
        sendHello(n)
        // We sign the peer's nonce with our device key; the peer checks the signature against the
        // key in our Hello.
        n.send(GameMessage.Proof(DeviceKeys.sign(context, h.nonce.toByteArray())))
        val trust = KnownPeers(context).check(h.userId, h.publicKey)
        // A joiner adopts the host's time control when the label is known; an unknown label keeps
        // its own.
        if (!n.host) TimeControl.byLabel(h.timeControl)?.let { timeControl = it }
        begin(
            _uiState.value.copy(
                handshake = HandshakeState.PLAYING, gameStarted = true,
                opponentProfile = OpponentProfile(h.userId, h.name, h.elo, h.avatarBase64, h.backgroundBase64),
                opponentUntrusted = trust == PeerTrust.MISMATCH,
                newPeerFingerprint = if (trust == PeerTrust.NEW) DeviceKeys.fingerprintOf(h.publicKey) else null,
            ),
            timeControl,
        )
        n.scope.launch {
            delay(PROOF_TIMEOUT_MS)
            if (!n.proved) set { copy(opponentUnverified = true) }
        }
    }

    /**
     * Only a peer that proved its key is remembered and recorded; a stranger using a known player's
     * id must not overwrite that friend's entry.
     */
    private fun onProved(h: GameMessage.Hello) {
        val peers = KnownPeers(appContext!!)
        when (peers.check(h.userId, h.publicKey)) {
            // A key that differs from the one stored for this id changes nothing, not even the
            // friends list.
            PeerTrust.MISMATCH -> return
            PeerTrust.NEW -> peers.remember(h.userId, h.publicKey)
            PeerTrust.MATCH -> Unit
        }
        FriendsStore.recordGame(h.userId, h.name, h.elo, h.avatarBase64, h.backgroundBase64)
    }

    private fun onMessage(n: NetSession, text: String) {
        val s = _uiState.value
        val live = s.handshake == HandshakeState.PLAYING && s.status == GameStatus.ONGOING
        when (val m = GameMessage.decode(text)) {
            is GameMessage.Hello -> onHello(n, m)
            is GameMessage.Proof -> n.peer?.let { peer ->
                n.proved = true
                // Checks the signature over our own nonce with the public key the peer sent in its
                // Hello.
                val valid = DeviceKeys.verify(peer.publicKey, n.nonce.toByteArray(), m.signature)
                set { copy(opponentUnverified = !valid) }
                if (valid) onProved(peer)
            }
            is GameMessage.MoveMsg -> {
                val move = Move.fromUci(m.uci)
                // A move counts only in a live game, on the opponent's turn and when legal; it is
                // applied with applyMove rather than play, so it is not sent back.
                if (live && move != null && s.board.sideToMove != s.myColor && ChessEngine.isLegal(s.board, move)) {
                    applyMove(move)
                }
            }
            GameMessage.DrawOffer -> if (live) set { copy(drawOfferFromOpponent = true) }
            is GameMessage.DrawAnswer -> when {
                // An answer is ignored unless the game is live and we have an offer outstanding.
                !live || !s.drawOfferSentByMe -> Unit
                m.accept -> finish(GameStatus.DRAW_AGREEMENT)
                else -> set { copy(drawOfferSentByMe = false) }
            }
            GameMessage.Resign -> if (live) finish(GameStatus.RESIGNATION) { copy(resignedSide = myColor.opposite()) }
            GameMessage.Flag -> if (live) finish(GameStatus.TIMEOUT) { copy(timedOutSide = myColor.opposite()) }
            is GameMessage.Chat -> receiveChat(ChatEntry(false, m.text, null))
            is GameMessage.ChatImage -> receiveChat(ChatEntry(false, null, m.base64))
            GameMessage.RematchOffer -> set { copy(rematchOfferFromOpponent = true) }
            is GameMessage.RematchAnswer -> when {
                !s.rematchOfferedByMe -> Unit
                // Both devices run restartNetworkGame, the accepting one in acceptRematch and the
                // offering one here, and both swap colours, so the colours stay opposite.
                m.accept -> restartNetworkGame()
                else -> set { copy(rematchOfferedByMe = false) }
            }
            GameMessage.Leave -> {
                // The game stops without a result, opponentLeft keeps input disabled, and the link
                // is closed.
                halt()
                set { copy(opponentLeft = true, gameStarted = false) }
                n.transport.close()
            }
            null -> Unit
        }
    }

    private fun receiveChat(entry: ChatEntry) =
        set { copy(chatMessages = chatMessages + entry, unreadChatCount = unreadChatCount + 1) }

    /** A fresh game over the same link, colours swapped. */
    private fun restartNetworkGame() {
        // Fields that are not copied, such as board, status, draw and rematch flags and
        // opponentLeft, return to their defaults.
        val s = _uiState.value
        begin(
            GameUiState(
                mode = s.mode, myColor = s.myColor.opposite(), connectionState = s.connectionState,
                gameStarted = true, handshake = s.handshake, opponentProfile = s.opponentProfile,
                opponentUntrusted = s.opponentUntrusted, opponentUnverified = s.opponentUnverified,
                newPeerFingerprint = s.newPeerFingerprint, chatMessages = s.chatMessages,
                unreadChatCount = s.unreadChatCount,
            ),
            timeControl,
        )
    }

    /** Sends Leave after whatever is queued and closes the link, unless a new session already reuses it. */
    private fun endSession() {
        val n = net ?: return
        net = null
        // Stops the message and link collectors and the proof timer; the sender keeps running.
        n.job.cancel()
        n.send(GameMessage.Leave)
        n.out.close()
        viewModelScope.launch {
            // Waits at most two seconds for the queue to drain.
            withTimeoutOrNull(2_000) { n.sender.join() }
            // startVsPlayerNetwork calls clear before it installs its own session, so a new
            // session on the same transport object may already exist when this check runs, and
            // that transport is left open.
            if (net?.transport !== n.transport) n.transport.close()
        }
    }

    fun offerDraw() {
        net?.send(GameMessage.DrawOffer)
        set { copy(drawOfferSentByMe = true) }
    }

    fun respondToDrawOffer(accept: Boolean) {
        net?.send(GameMessage.DrawAnswer(accept))
        // Accepting ends the game as a draw on this device at once; the peer ends it when the
        // answer arrives.
        if (accept) finish(GameStatus.DRAW_AGREEMENT) else set { copy(drawOfferFromOpponent = false) }
    }

    fun resign() {
        net?.send(GameMessage.Resign)
        finish(GameStatus.RESIGNATION) { copy(resignedSide = myColor) }
    }

    fun sendChatMessage(text: String) = sendChat(ChatEntry(true, text, null), GameMessage.Chat(text))

    fun sendChatImage(base64: String) = sendChat(ChatEntry(true, null, base64), GameMessage.ChatImage(base64))

    private fun sendChat(entry: ChatEntry, message: GameMessage) {
        net?.send(message)
        set { copy(chatMessages = chatMessages + entry) }
    }

    fun markChatRead() = set { copy(unreadChatCount = 0) }

    fun offerRematch() {
        net?.send(GameMessage.RematchOffer)
        set { copy(rematchOfferedByMe = true) }
    }

    fun acceptRematch() {
        if (!_uiState.value.rematchOfferFromOpponent) return
        net?.send(GameMessage.RematchAnswer(true))
        restartNetworkGame()
    }

    fun declineRematch() {
        net?.send(GameMessage.RematchAnswer(false))
        set { copy(rematchOfferFromOpponent = false) }
    }

    /** Called on every exit from the game screen: stops the clock and the AI, and ends a network link. */
    fun leaveNetworkGame() {
        clear()
        set { copy(gameStarted = false, clockState = null) }
    }

    override fun onCleared() {
        // Only the transport is closed here; the session's job is a child of viewModelScope, which
        // is cancelled when the ViewModel is cleared.
        net?.transport?.close()
    }
}
