/*
 * Renders a puzzle-solving screen driven by GameViewModel's uiState flow: each new state
 * recomposes the header card, board, status line and action buttons, and every user action is
 * passed back to the view model as a call. The board accepts input only after the puzzle is
 * started and while no opponent auto move, solved state or pending promotion blocks it. Once
 * solved, the next puzzle is looked up by the current id plus one and handed to the caller through
 * onNextPuzzle. The promotion dialog sits outside the scaffold content and shows whenever a
 * promotion is pending.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.puzzles.PuzzleRepository
import com.example.chessapp.ui.components.ButtonIcon
import com.example.chessapp.ui.components.ChessBoardView
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.PromotionDialog
import com.example.chessapp.viewmodel.GameViewModel

/**
 * Puzzle solving screen. Shows the puzzle position, lets the user play moves on the board,
 * and provides hint, solution and next-puzzle actions.
 */
@Composable
fun PuzzleSolveScreen(
    viewModel: GameViewModel,
    onBack: () -> Unit,
    onNextPuzzle: (Puzzle) -> Unit
) {
    val context = LocalContext.current
    // collectAsState subscribes to the flow, so any change to the ui state recomposes this whole
    // screen.
    val ui by viewModel.uiState.collectAsState()
    // A null puzzle swaps in the fallback title and skips the header card, but the board and
    // buttons still render.
    val puzzle = ui.puzzle

    GlassScaffold(
        title = puzzle?.title ?: stringResource(R.string.puzzle_title_fallback),
        onBack = onBack
    ) {
        if (puzzle != null) {
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ButtonIcon(R.drawable.ic_puzzle, size = 18.dp)
                    Text(
                        text = stringResource(R.string.puzzle_rating, puzzle.rating),
                        color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // Only WHITE picks the white goal text; any other value falls to the black one.
                val goalRes = if (ui.myColor == PieceColor.WHITE) R.string.puzzle_find_best_white
                              else R.string.puzzle_find_best_black
                Text(
                    text = stringResource(goalRes),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }

        // Flipped when playing black so the user's pieces sit at the bottom, and the check
        // highlight is always off here.
        ChessBoardView(
            board = ui.board,
            selectedSquare = ui.selectedSquare,
            legalTargetsFromSelected = ui.legalTargetsFromSelected,
            checkHighlightSquare = null,
            flipped = ui.myColor == PieceColor.BLACK,
            onSquareClick = remember(viewModel) { viewModel::onSquareClick },
            lastMove = ui.lastMove,
            hintFrom = ui.puzzleHintFrom,
            enabled = ui.puzzleStarted && !ui.puzzleAutoMoving && !ui.puzzleSolved && ui.pendingPromotion == null
        )

        // Branch order matters: solved wins first so no status shows after solving, and
        // not-started is checked before auto-moving.
        val status = when {
            ui.puzzleSolved -> null
            !ui.puzzleStarted -> stringResource(R.string.puzzle_press_start)
            ui.puzzleAutoMoving -> stringResource(R.string.opponent_turn)
            else -> stringResource(R.string.your_turn)
        }
        status?.let {
            Text(it, color = Color.White, style = MaterialTheme.typography.titleMedium)
        }

        if (!ui.puzzleStarted) {
            // remember keyed on the view model keeps the same click lambda across recompositions
            // while the view model is unchanged.
            GlassButton(
                onClick = remember(viewModel) { { viewModel.beginPuzzle() } },
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.puzzle_start)) }
        }

        // A failed attempt shows the error text plus a retry button that asks the view model to
        // reset the attempt.
        if (ui.puzzleFailedAttempt) {
            Text(
                text = stringResource(R.string.puzzle_wrong_move),
                color = MaterialTheme.colorScheme.error
            )
            GlassButton(
                onClick = remember(viewModel) { { viewModel.resetPuzzleAttempt() } },
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.puzzle_try_again)) }
        }

        if (ui.puzzleSolutionRevealed && !ui.puzzleSolved) {
            // getOrNull reads the move expected at the current index, e.g. index 2 in a four-move
            // list gives the third move; an index past the end or a null puzzle shows the
            // unavailable text instead.
            val nextUci = puzzle?.solutionUci?.getOrNull(ui.puzzleMoveIndex)
            Text(
                text = nextUci?.let { stringResource(R.string.puzzle_solution_prefix, it) }
                    ?: stringResource(R.string.puzzle_solution_unavailable),
                color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyMedium
            )
        }

        if (ui.puzzleSolved) {
            Text(
                text = stringResource(R.string.puzzle_solved),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            // Runs on every recomposition while solved; for id 41 it asks the repository for 42,
            // and a null result hides the next button.
            val next = puzzle?.let { PuzzleRepository.byId(context, it.id + 1) }
            if (next != null) {
                // Keyed on next so a different next puzzle produces a new lambda rather than a
                // stale capture.
                GlassButton(
                    onClick = remember(onNextPuzzle, next) { { onNextPuzzle(next) } },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(R.string.next_puzzle)) }
            }
        }

        // Hint and solution appear only while a started puzzle is unsolved, and are disabled
        // during the opponent's auto move.
        if (ui.puzzleStarted && !ui.puzzleSolved) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                GlassOutlinedButton(
                    onClick = remember(viewModel) { { viewModel.showPuzzleHint() } },
                    modifier = Modifier.weight(1f),
                    enabled = !ui.puzzleAutoMoving
                ) { Text(stringResource(R.string.hint)) }
                GlassOutlinedButton(
                    onClick = remember(viewModel) { { viewModel.revealPuzzleSolution() } },
                    modifier = Modifier.weight(1f),
                    enabled = !ui.puzzleAutoMoving
                ) { Text(stringResource(R.string.see_solution)) }
            }
        }
    }

    if (ui.pendingPromotion != null) {
        // The promoting piece's colour is taken from the side to move on the current board.
        PromotionDialog(
            mover = ui.board.sideToMove,
            onSelect = remember(viewModel) { viewModel::choosePromotion },
            onCancel = remember(viewModel) { viewModel::cancelPromotion }
        )
    }
}
