/*
 * Draws the board in Compose. ChessBoardView lays out 64 squares as eight weighted rows of eight,
 * works out each square's index from its row, column and orientation, and paints the theme colour,
 * one highlight overlay, the piece glyph and a legal-move mark. Taps go back as square indices
 * through onSquareClick; selection and move logic belong to the caller. PieceGlyph draws a piece
 * both on the board and in PromotionDialog, which offers the four promotion pieces in the mover's
 * colour.
 */
package com.example.chessapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.Piece
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.engine.squareName
import com.example.chessapp.ui.theme.BoardThemeStore
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius

/**
 * The top byte of each colour is alpha, so these overlays tint the square beneath them instead of
 * hiding it.
 */
private val lastMoveTint = Color(0x66F6E05E)
private val selectedTint = Color(0x9943A047)
private val hintTint = Color(0x994FC3F7)
private val checkTint = Color(0xCCE53935)

// Indexed by PieceType.ordinal (PAWN, KNIGHT, BISHOP, ROOK, QUEEN, KING).
private const val OUTLINE_GLYPHS = "♙♘♗♖♕♔"
/**
 * Both sides draw from this string; fill colour and halo, not the glyph shape, tell them apart on
 * screen.
 */
private const val SOLID_GLYPHS = "♟♞♝♜♛♚"

/**
 * The solid glyph in the side's colour with a halo in the opposite tone, so both sides read on
 * light and dark squares. Semantics carry the standard symbol (♙ white pawn, ♟ black pawn).
 */
@Composable
private fun PieceGlyph(piece: Piece, fontSize: TextUnit) {
    val white = piece.color == PieceColor.WHITE
    // The blur is a sixth of the font size in pixels; for example, 30px text gets a 5px halo.
    val halo = Shadow(if (white) Color.Black else Color.White, blurRadius = with(LocalDensity.current) { fontSize.toPx() } / 6f)
    Text(
        // U+FE0E asks for the text form; ♟ has an emoji form too.
        "${SOLID_GLYPHS[piece.type.ordinal]}\uFE0E",
        modifier = Modifier.clearAndSetSemantics {
            // Screen readers get the outline symbol for white and the solid symbol for black, even
            // though both draw the solid glyph.
            text = AnnotatedString((if (white) OUTLINE_GLYPHS else SOLID_GLYPHS)[piece.type.ordinal].toString())
        },
        color = if (white) Color.White else Color(0xFF1A1A1A),
        style = TextStyle(fontSize = fontSize, shadow = halo),
    )
}

/**
 * 8x8 board; a1 is bottom left unless [flipped]. Each square carries the test tag "square_e2" etc.
 * and reports taps only while [enabled].
 */
@Composable
fun ChessBoardView(
    board: Board,
    selectedSquare: Int?,
    legalTargetsFromSelected: Set<Int>,
    checkHighlightSquare: Int?,
    flipped: Boolean,
    onSquareClick: (Int) -> Unit,
    lastMove: Move? = null,
    hintFrom: Int? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Collecting version recomposes when the theme store changes, and remember keyed on it reloads
    // the theme only then.
    val version by BoardThemeStore.version.collectAsState()
    val theme = remember(version) { BoardThemeStore.current(context) }
    BoxWithConstraints(modifier.fillMaxWidth().aspectRatio(1f).border(2.dp, panelBorder)) {
        // Glyphs take 72% of a square's width; for example, a 360dp board has 45dp squares and
        // 32.4dp text.
        val fontSize = with(LocalDensity.current) { (maxWidth / 8 * 0.72f).toSp() }
        Column(Modifier.fillMaxSize()) {
            for (row in 0 until 8) Row(Modifier.weight(1f).fillMaxWidth()) {
                for (col in 0 until 8) {
                    // Row 0 is the top of the screen. Unflipped, row 0 col 0 gives (7-0)*8+0 = 56
                    // and row 7 col 0 gives 0 at bottom left. Flipped, row 0 col 0 gives 7 and row
                    // 7 col 7 gives 56.
                    val square = if (flipped) row * 8 + (7 - col) else (7 - row) * 8 + col
                    val piece = board[square]
                    // when takes the first match, so check outranks selection, selection outranks
                    // the hint, and the hint outranks the last move. A null square or a null
                    // lastMove never equals a real index, so it matches nothing.
                    val overlay = when (square) {
                        checkHighlightSquare -> checkTint
                        selectedSquare -> selectedTint
                        hintFrom -> hintTint
                        lastMove?.from, lastMove?.to -> lastMoveTint
                        else -> Color.Transparent
                    }
                    // Square 0 gives (0+0)%2 == 0 and is dark, and neighbours alternate. The test
                    // tag stays on disabled squares so tests still find them. When enabled is
                    // false, no clickable is attached, so taps do nothing and no ripple shows.
                    Box(
                        Modifier.weight(1f).fillMaxHeight()
                            .background(if ((square / 8 + square % 8) % 2 == 0) theme.dark else theme.light)
                            .background(overlay)
                            .testTag("square_${squareName(square)}")
                            .then(if (enabled) Modifier.clickable { onSquareClick(square) } else Modifier),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (piece != null) PieceGlyph(piece, fontSize)
                        // Marks only squares in the given set; whether a move is legal is decided
                        // by the caller.
                        if (square in legalTargetsFromSelected) {
                            // A dot on an empty square, a ring around a piece that can be taken.
                            val mark = if (piece == null) Modifier.fillMaxSize(0.3f).background(Color(0x66000000), CircleShape)
                            else Modifier.fillMaxSize().padding(2.dp).border(3.dp, Color(0x88000000), CircleShape)
                            Box(mark)
                        }
                    }
                }
            }
        }
    }
}

/** Picks the piece a pawn becomes; dismissing cancels the move. */
@Composable
fun PromotionDialog(mover: PieceColor, onSelect: (PieceType) -> Unit, onCancel: () -> Unit) {
    // List order is the order of the buttons, top to bottom.
    val choices = listOf(
        PieceType.QUEEN to R.string.piece_queen,
        PieceType.ROOK to R.string.piece_rook,
        PieceType.BISHOP to R.string.piece_bishop,
        PieceType.KNIGHT to R.string.piece_knight,
    )
    // Dismissing by back press or by tapping outside calls onCancel, the same as the cancel
    // button.
    Dialog(onDismissRequest = onCancel) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            Modifier.glass(shape).border(1.dp, panelBorder, shape).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(stringResource(R.string.promotion_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
            choices.forEach { (type, label) ->
                GlassButton(onClick = { onSelect(type) }, modifier = Modifier.fillMaxWidth()) {
                    // The piece is built in the mover's colour, so the buttons show the promoting
                    // side's pieces.
                    PieceGlyph(Piece(type, mover), 22.sp)
                    Text(stringResource(label), modifier = Modifier.padding(start = 10.dp), color = Color.White)
                }
            }
            GlassOutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.cancel))
            }
        }
    }
}
