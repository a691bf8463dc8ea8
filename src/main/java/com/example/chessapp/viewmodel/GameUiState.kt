/*
 * Defines the immutable snapshot that GameViewModel publishes. Each change produces a copy of
 * GameUiState, and screens read it whole. Besides the mode and the board, it holds the clock, the
 * network handshake and link state, the opponent's profile and trust flags, the draw, rematch and
 * chat state of a network game, and the progress of a puzzle. The default values describe a fresh
 * game against the AI with nothing started.
 */
package com.example.chessapp.viewmodel

import com.example.chessapp.clock.ClockState
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.puzzles.Puzzle

/**
 * Selects which input rules apply and which end-of-game paths are used.
 */
enum class GameMode { VS_AI, VS_PLAYER_LOCAL, VS_PLAYER_NETWORK, PUZZLE }

/** Network handshake: NONE outside network games, WAITING until both hellos are exchanged. */
enum class HandshakeState { NONE, WAITING, PLAYING }

/**
 * The opponent's data as sent in their network Hello; userId is the key for the trust checks.
 */
data class OpponentProfile(
    val userId: String,
    val name: String,
    val elo: Int,
    val avatarBase64: String?,
    val backgroundBase64: String?,
)

/**
 * The view model always sets exactly one of text and imageBase64; fromMe separates own entries
 * from received ones.
 */
data class ChatEntry(val fromMe: Boolean, val text: String?, val imageBase64: String?)

/** Everything the game, puzzle and menu screens show. */
data class GameUiState(
    val mode: GameMode = GameMode.VS_AI,
    val board: Board = Board.initial(),
    val status: GameStatus = GameStatus.ONGOING,
    val myColor: PieceColor = PieceColor.WHITE,
    val selectedSquare: Int? = null,
    val legalTargetsFromSelected: Set<Int> = emptySet(),
    val lastMove: Move? = null,
    /** The pawn move waiting for the promotion piece; sideToMove is still the promoting side. */
    val pendingPromotion: Move? = null,
    val aiThinking: Boolean = false,
    /** Null when no game with a clock is running. */
    val clockState: ClockState? = null,
    val timedOutSide: PieceColor? = null,
    val resignedSide: PieceColor? = null,
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    /** True once a game has begun (network: once the handshake finished); false after leaving it. */
    val gameStarted: Boolean = false,
    val handshake: HandshakeState = HandshakeState.NONE,
    val opponentProfile: OpponentProfile? = null,
    val opponentUntrusted: Boolean = false,
    val opponentUnverified: Boolean = false,
    val newPeerFingerprint: String? = null,
    val drawOfferSentByMe: Boolean = false,
    val drawOfferFromOpponent: Boolean = false,
    val chatMessages: List<ChatEntry> = emptyList(),
    val unreadChatCount: Int = 0,
    val opponentLeft: Boolean = false,
    val rematchOfferedByMe: Boolean = false,
    val rematchOfferFromOpponent: Boolean = false,
    val puzzle: Puzzle? = null,
    val puzzleStarted: Boolean = false,
    val puzzleAutoMoving: Boolean = false,
    val puzzleSolved: Boolean = false,
    val puzzleFailedAttempt: Boolean = false,
    val puzzleSolutionRevealed: Boolean = false,
    /** Index into the puzzle's solutionUci of the next move to play. */
    val puzzleMoveIndex: Int = 0,
    val puzzleHintFrom: Int? = null,
)
