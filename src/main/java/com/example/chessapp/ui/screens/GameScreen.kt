/*
 * Draws the in-game screen from one GameViewModel state flow. On each recomposition it reads the
 * latest GameUiState and stacks several parts inside a glass scaffold: connection banners, the
 * opponent's identity and trust notices, clocks, the board, turn and check text, network actions
 * and the exit button. Modal dialogs are emitted after the scaffold. User input goes back to the
 * view model only as method calls, such as square clicks, promotion choice, draw, resign, chat,
 * rematch and leave. The only state this screen owns is a flag for whether the chat dialog is
 * open. Each dialog is gated by its own state flag, so several can be requested in the same frame,
 * for example game over together with opponent left.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.example.chessapp.R
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.ui.components.AppIcon
import com.example.chessapp.ui.components.ButtonIcon
import com.example.chessapp.ui.components.ChatDialog
import com.example.chessapp.ui.components.ChessBoardView
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.PromotionDialog
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.viewmodel.GameMode
import com.example.chessapp.viewmodel.GameUiState
import com.example.chessapp.viewmodel.GameViewModel
import com.example.chessapp.viewmodel.HandshakeState

/**
 * Main gameplay screen.
 *
 * Hosts:
 *  - In network mode: an indicator of the connection state above the board -
 *    "connecting...", red "connection failed", or red "connection lost" once the
 *    game has started.
 *  - The interactive chess board
 *  - The current status / turn / check indicator
 *  - Game-over announcement dialog
 *  - Navigation back to the menu
 */
@Composable
fun GameScreen(
    viewModel: GameViewModel,
    onExit: () -> Unit,
) {
    // Kept as a State object rather than delegated with `by`, so every access goes through
    // state.value. Each such read subscribes this composable to recompose when the view model's
    // flow emits a new GameUiState.
    val state = viewModel.uiState.collectAsState()
    // Chat visibility is purely local UI state. It survives recomposition through remember but is
    // not part of the view model, so it resets to closed whenever GameScreen leaves the
    // composition.
    var showChat by remember { mutableStateOf(false) }

    // Everything inside this lambda is scaffold content. The dialogs further down are emitted
    // after the scaffold, as siblings, and open as separate dialog windows.
    GlassScaffold("", null) {
        // Connection indicator (network mode only); nothing is shown while CONNECTED.
        if (state.value.mode == GameMode.VS_PLAYER_NETWORK) {
            // Each of the four connection states has its own branch. CONNECTED draws nothing, so
            // the banner area collapses once the link is up.
            when (state.value.connectionState) {
                ConnectionState.CONNECTING -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The spinner is kept at 18dp so it lines up with the titleMedium text
                        // beside it.
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                        )
                        Text(
                            stringResource(R.string.connecting_to_opponent),
                            color = Color.White,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
                ConnectionState.FAILED -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The 0xFFFF6B6B red is used for every error-level element on this screen:
                        // failed and lost connection, the impersonation warning and the check
                        // text.
                        ButtonIcon(R.drawable.ic_error, Color(0xFFFF6B6B), 22.dp)
                        Text(
                            stringResource(R.string.connection_failed),
                            color = Color(0xFFFF6B6B),
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
                // A DISCONNECTED state before gameStarted is true draws nothing. A peer that has
                // not connected yet is therefore not reported as a lost connection.
                ConnectionState.DISCONNECTED ->
                    // Connection loss is only shown once the game has started.
                    if (state.value.gameStarted) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            ButtonIcon(R.drawable.ic_signal_disconnected, Color(0xFFFF6B6B), 22.dp)
                            Text(
                                stringResource(R.string.connection_lost),
                                color = Color(0xFFFF6B6B),
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    }
                // The branch is empty but still listed, so every ConnectionState value is handled
                // explicitly.
                ConnectionState.CONNECTED -> { /* no banner needed */ }
            }
        }

        // Opponent identity row. Shows the avatar, name and ELO; while the game is in
        // progress and the peer is neither untrusted nor unverified, a small
        // encrypted-link icon marks the verified connection.
        state.value.opponentProfile?.let { opponent ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                AvatarCircle(base64 = opponent.avatarBase64, size = 32.dp)
                Column {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            opponent.name,
                            color = Color.White,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // All three conditions must hold. For example, handshake PLAYING with
                        // opponentUnverified true shows no icon, and the amber unverified notice
                        // below appears instead.
                        val verifiedAndPlaying =
                            state.value.handshake == HandshakeState.PLAYING &&
                                !state.value.opponentUntrusted &&
                                !state.value.opponentUnverified
                        if (verifiedAndPlaying) {
                            AppIcon(R.drawable.ic_encrypted, 16.dp, Color(0xFF7BE495))
                        }
                    }
                    // The ELO number is inserted through a formatted string resource rather than
                    // by string concatenation.
                    Text(
                        stringResource(R.string.friends_elo_value, opponent.elo),
                        color = Color.White.copy(alpha = 0.65f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        // Color names used by the clocks
        val whiteName = stringResource(R.string.color_white)
        val blackName = stringResource(R.string.color_black)

        // The untrusted check comes first, so when both flags are true only the red impersonation
        // warning is shown. The amber unverified notice appears only for an unverified peer that
        // is not also untrusted.
        if (state.value.opponentUntrusted) {
            // The peer's key does not match the stored one: possible impersonation.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                ButtonIcon(R.drawable.ic_no_encryption, Color(0xFFFF6B6B), 20.dp)
                Text(
                    stringResource(R.string.trust_impersonation),
                    color = Color(0xFFFF6B6B),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else if (state.value.opponentUnverified) {
            // The peer's identity has not been verified.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The amber colour and the smaller 18dp icon mark this as a softer warning than
                // the red 20dp impersonation one.
                ButtonIcon(R.drawable.ic_no_encryption, Color(0xFFFFC46B), 18.dp)
                Text(
                    stringResource(R.string.trust_unverified),
                    color = Color(0xFFFFC46B),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // New-peer notice: shows the fingerprint of a newly seen key for optional
        // out-of-band verification.
        state.value.newPeerFingerprint?.let { fingerprint ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // This notice is independent of the trust branch above it. It can appear alongside
                // either warning or alone, whenever newPeerFingerprint is non-null.
                ButtonIcon(R.drawable.ic_key, Color(0xFFFFC46B), 18.dp)
                Text(
                    stringResource(R.string.trust_first_meeting, fingerprint),
                    color = Color(0xFFFFC46B),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Chess clocks, when the game has a time control. Black's clock sits on the left
        // and white's on the right.
        state.value.clockState?.let { clocks ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip is highlighted only when clocks.running equals its colour. If running
                // matches neither colour, both chips render dimmed.
                ClockChip(blackName, clocks.blackMillis, clocks.running == PieceColor.BLACK)
                ClockChip(whiteName, clocks.whiteMillis, clocks.running == PieceColor.WHITE)
            }
        }

        // Highlight the king square in red when the side to move is in check.
        val kingSq = if (ChessEngine.isInCheck(state.value.board, state.value.board.sideToMove)) {
            // kingSq does two jobs: it is the square to tint on the board and, further down, the
            // flag that shows the check text. It is non-null only when the side to move is in
            // check.
            state.value.board.kingSquare(state.value.board.sideToMove)
        } else null

        // The board is flipped whenever myColor is BLACK. Input is blocked after the game ends and
        // while a promotion choice is pending. In network mode it is also blocked in every
        // connection state except CONNECTED, so a FAILED or DISCONNECTED link freezes the board.
        ChessBoardView(
            board = state.value.board,
            selectedSquare = state.value.selectedSquare,
            legalTargetsFromSelected = state.value.legalTargetsFromSelected,
            checkHighlightSquare = kingSq,
            flipped = state.value.myColor == PieceColor.BLACK,
            onSquareClick = viewModel::onSquareClick,
            lastMove = state.value.lastMove,
            enabled = state.value.status == GameStatus.ONGOING
                && state.value.pendingPromotion == null
                // In network mode the board only accepts input while CONNECTED.
                && (state.value.mode != GameMode.VS_PLAYER_NETWORK
                    || state.value.connectionState == ConnectionState.CONNECTED),
        )

        // Turn and check text appear only while the game is ongoing; once it ends, the game-over
        // dialog carries the result instead.
        if (state.value.status == GameStatus.ONGOING) {
            // The branches are checked in order. AI thinking overrides everything else. Local
            // two-player mode names the colour to move. Other modes compare sideToMove with
            // myColor; for example, in network mode with myColor BLACK and WHITE to move, the text
            // is opponent_turn.
            val turnText = when {
                state.value.aiThinking -> stringResource(R.string.ai_thinking)
                state.value.mode == GameMode.VS_PLAYER_LOCAL -> {
                    if (state.value.board.sideToMove == PieceColor.WHITE) {
                        stringResource(R.string.turn_white)
                    } else {
                        stringResource(R.string.turn_black)
                    }
                }
                state.value.board.sideToMove == state.value.myColor ->
                    stringResource(R.string.your_turn)
                else -> stringResource(R.string.opponent_turn)
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The thinking icon appears only in the same state that selected the ai_thinking
                // text, so icon and text always agree.
                if (state.value.aiThinking) {
                    AppIcon(R.drawable.ic_ai_thinking, 22.dp)
                }
                Text(
                    turnText,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // Reuses the check test done for the board highlight instead of asking the engine a
            // second time.
            if (kingSq != null) {
                Text(
                    stringResource(R.string.check_indicator),
                    color = Color(0xFFFF6B6B),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }

        // Network mode: draw-offer and resign actions during play, plus the chat
        // button with its unread badge.
        if (state.value.mode == GameMode.VS_PLAYER_NETWORK && state.value.status == GameStatus.ONGOING) {
            // Both buttons use weight(1f), so they split the row width equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // After this player offers a draw, the button is disabled and its label switches
                // to the waiting text. It becomes active again only when the view model clears
                // drawOfferSentByMe.
                GlassOutlinedButton(
                    onClick = { viewModel.offerDraw() },
                    modifier = Modifier.weight(1f),
                    enabled = !state.value.drawOfferSentByMe,
                ) {
                    ButtonIcon(R.drawable.ic_draw)
                    Text(
                        if (state.value.drawOfferSentByMe) stringResource(R.string.draw_offer_waiting)
                        else stringResource(R.string.offer_draw),
                        color = Color.White,
                    )
                }
                GlassOutlinedButton(
                    onClick = { viewModel.resign() },
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.resign), color = Color.White) }
            }
            // markChatRead is called before the dialog is opened, so the unread badge is already
            // cleared when the chat appears.
            ChatButton(
                unreadCount = state.value.unreadChatCount,
                onClick = {
                    viewModel.markChatRead()
                    showChat = true
                },
            )
        }

        // leaveNetworkGame is called in every game mode, not only network mode, before control
        // passes to onExit.
        GlassButton(
            onClick = {
                viewModel.leaveNetworkGame()
                onExit()
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.back_to_menu), color = Color.White) }
    }

    // Promotion-piece picker dialog.
    state.value.pendingPromotion?.let {
        // The side to move is passed as the promoting colour. The dialog stays up as long as
        // pendingPromotion is non-null, and the board stays disabled for that time.
        PromotionDialog(
            mover = state.value.board.sideToMove,
            onSelect = viewModel::choosePromotion,
            onCancel = viewModel::cancelPromotion,
        )
    }

    // Opened whenever the opponent's offer flag is set. Both answers go through respondToDrawOffer
    // with a boolean.
    if (state.value.drawOfferFromOpponent) {
        IncomingDrawOfferDialog(
            onAccept = { viewModel.respondToDrawOffer(true) },
            onDecline = { viewModel.respondToDrawOffer(false) },
        )
    }

    if (showChat) {
        // Messages are read live from the state, so new ones appear while the dialog is open.
        // Dismissing it only clears the local flag; it does not mark anything read.
        ChatDialog(
            messages = state.value.chatMessages,
            onSendText = viewModel::sendChatMessage,
            onSendImage = viewModel::sendChatImage,
            onDismiss = { showChat = false },
        )
    }

    if (state.value.status != GameStatus.ONGOING) {
        // Shown for every status other than ONGOING. onRematch always calls rematchVsAi, but the
        // dialog only offers that button in VS_AI mode.
        GameOverDialog(
            status = state.value.status,
            state = state.value,
            onRematch = { viewModel.rematchVsAi() },
            onExit = onExit,
            onOfferRematch = { viewModel.offerRematch() },
        )
    }

    // The opponent left the game.
    if (state.value.opponentLeft) {
        // Exits directly. This dialog leads only back to the menu.
        OpponentLeftDialog(onExit = onExit)
    }

    // The opponent offered a rematch.
    if (state.value.rematchOfferFromOpponent) {
        // Accepting and declining are both delegated to the view model, which is expected to clear
        // rematchOfferFromOpponent and so close this dialog.
        RematchOfferDialog(
            onAccept = { viewModel.acceptRematch() },
            onDecline = { viewModel.declineRematch() },
        )
    }
}

/**
 * Small alert telling the player their opponent left.
 *
 * Dismissing the dialog exits the game, exactly like the button.
 */
@Composable
private fun OpponentLeftDialog(onExit: () -> Unit) {
    // The shape is built once so that the glass background and the border share the same corner
    // radius.
    val shape = RoundedCornerShape(uiCornerRadius)
    // Back presses and outside taps lead to onExit, the same action as the button, so the player
    // cannot stay on the board after the opponent has left.
    Dialog(onDismissRequest = onExit) {
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = stringResource(R.string.opponent_left_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = stringResource(R.string.opponent_left_text),
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // An outlined button is used because this is the dialog's only action.
            GlassOutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.back_to_menu), color = Color.White)
            }
        }
    }
}

/**
 * Dialog for an incoming rematch offer; dismissing it declines.
 */
@Composable
private fun RematchOfferDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    // Dismissing the dialog by back press or outside tap counts as declining the rematch.
    Dialog(onDismissRequest = onDecline) {
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = stringResource(R.string.rematch_offer_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = stringResource(R.string.rematch_offer_text),
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // Accept uses the filled GlassButton and decline the outlined style, marking accept as
            // the primary choice.
            GlassButton(onClick = onAccept, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.accept_rematch), color = Color.White)
            }
            GlassOutlinedButton(onClick = onDecline, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.decline_rematch), color = Color.White)
            }
        }
    }
}

/**
 * The chat button: opens the dialog, shows the unread count in a corner badge.
 */
@Composable
private fun ChatButton(unreadCount: Int, onClick: () -> Unit) {
    // Unread badge in the top-right corner.
    Box(contentAlignment = Alignment.TopStart) {
        // The outer Box aligns content to TopStart, but the button fills the full width and the
        // badge aligns itself to TopEnd, so the badge sits on the button's top-right corner.
        GlassOutlinedButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.chat), color = Color.White) }
        // No badge is drawn at zero. Any positive count is printed as-is inside the fixed 20dp
        // circle.
        if (unreadCount > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(chessGreen),
                contentAlignment = Alignment.Center,
            ) {
                // An 11sp font is used to fit the digits inside the 20dp badge.
                Text(unreadCount.toString(), color = Color.White, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Modal shown for an opponent's draw offer. Dismissing it by back press or outside tap calls
 * onDecline, so an ignored offer counts as refused. Accept and decline sit side by side with equal
 * weight.
 */
@Composable
private fun IncomingDrawOfferDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
    Dialog(onDismissRequest = onDecline) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = stringResource(R.string.draw_offer_received_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = stringResource(R.string.draw_offer_received_text),
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge,
            )
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                GlassButton(onClick = onAccept, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.accept), color = Color.White)
                }
                GlassOutlinedButton(
                    onClick = onDecline,
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.decline), color = Color.White) }
            }
        }
    }
}

/**
 * Builds the result sentence from status and state first, then shows a dialog with that result and
 * the follow-up actions allowed by the game mode. Every dismiss path leads to onExit. The rematch
 * actions differ by mode: a direct rematch against the AI, an offer in network mode while the
 * opponent is still present, and none in local mode.
 */
@Composable
private fun GameOverDialog(
    status: GameStatus,
    state: GameUiState,
    onRematch: () -> Unit,
    onExit: () -> Unit,
    onOfferRematch: () -> Unit = {},
) {
    val whiteName = stringResource(R.string.color_white)
    val blackName = stringResource(R.string.color_black)
    val resultText = when (status) {
        GameStatus.CHECKMATE -> {
            // In checkmate the side to move is the one mated, so the winner is the other colour.
            // For example, with WHITE to move the text names Black.
            val winner = if (state.board.sideToMove == PieceColor.WHITE) blackName else whiteName
            stringResource(R.string.checkmate_winner, winner)
        }
        GameStatus.STALEMATE -> stringResource(R.string.stalemate)
        GameStatus.DRAW_50_MOVES -> stringResource(R.string.draw_50_moves)
        GameStatus.DRAW_REPETITION -> stringResource(R.string.draw_repetition)
        GameStatus.DRAW_MATERIAL -> stringResource(R.string.draw_material)
        GameStatus.TIMEOUT -> {
            // timedOutSide is the loser. Any value other than WHITE, including no value at all,
            // makes White the named winner.
            val loser = state.timedOutSide
            val winner = if (loser == PieceColor.WHITE) blackName else whiteName
            stringResource(R.string.timeout_winner, winner)
        }
        GameStatus.RESIGNATION -> {
            // Same rule as timeout: resignedSide is the loser, and any value other than WHITE
            // names White as the winner.
            val loser = state.resignedSide
            val winner = if (loser == PieceColor.WHITE) blackName else whiteName
            stringResource(R.string.resignation_winner, winner)
        }
        GameStatus.DRAW_AGREEMENT -> stringResource(R.string.draw_agreement)
        // GameScreen only calls this dialog when the status is not ONGOING, so this branch returns
        // before composing anything.
        GameStatus.ONGOING -> return
    }
    Dialog(onDismissRequest = onExit) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = stringResource(R.string.game_over_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                resultText,
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // VS_AI offers an immediate rematch. Network mode offers one only if the opponent has
            // not left. In any other mode, only the back-to-menu button remains.
            if (state.mode == GameMode.VS_AI) {
                GlassButton(onClick = onRematch, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.rematch), color = Color.White)
                }
            } else if (state.mode == GameMode.VS_PLAYER_NETWORK && !state.opponentLeft) {
                // No rematch offer once the opponent has left.
                if (state.rematchOfferedByMe) {
                    // Waiting for the opponent's answer.
                    Text(
                        text = stringResource(R.string.rematch_waiting),
                        color = Color.White.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    GlassButton(onClick = onOfferRematch, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.offer_rematch), color = Color.White)
                    }
                }
            }
            // The exit button is always present, whatever the mode and rematch state.
            GlassOutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.back_to_menu), color = Color.White)
            }
        }
    }
}

/**
 * Clock readings at or above this many seconds are treated as "no time limit" and
 * shown with an infinity icon instead of a time.
 */
private const val NO_LIMIT_THRESHOLD_SECONDS = 365L * 24L * 3600L

/**
 * A labelled chess-clock reading in a small glass card: `Label: m:ss` during normal
 * play, or `Label:` followed by an infinity icon for an effectively unlimited clock.
 * The highlighted (running) clock is rendered brighter and larger.
 */
@Composable
private fun ClockChip(label: String, millis: Long, highlighted: Boolean) {
    // Integer division truncates, so 59,999 ms becomes 59 s and shows as 0:59. A clock never shows
    // more time than it actually has left.
    val totalSeconds = millis / 1000
    // The threshold is 31,536,000 seconds (365 days). Any clock at or above it gets the infinity
    // icon in place of digits.
    val noLimit = totalSeconds >= NO_LIMIT_THRESHOLD_SECONDS
    val timeText = if (noLimit) {
        "$label:"
    } else {
        // There is no hours field. For example, 3,725,000 ms becomes 3,725 s, which shows as
        // 62:05.
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        "$label: %d:%02d".format(minutes, seconds)
    }
    // The running clock is drawn at full white and in the larger titleLarge style; the idle one is
    // at 70% alpha in titleMedium.
    val tint = if (highlighted) Color.White else Color.White.copy(alpha = 0.7f)
    val textStyle = if (highlighted) MaterialTheme.typography.titleLarge
        else MaterialTheme.typography.titleMedium
    // In the unlimited case, only the label and colon go into the text, and the infinity icon in
    // the same tint takes the place of the digits.
    GlassCard {
        if (noLimit) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(timeText, color = tint, style = textStyle)
                AppIcon(R.drawable.ic_infinity, 26.dp, tint)
            }
        } else {
            Text(timeText, color = tint, style = textStyle)
        }
    }
}
