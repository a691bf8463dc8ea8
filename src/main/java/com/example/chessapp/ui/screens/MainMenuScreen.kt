/*
 * Home screen: it shows the stored profile, a button to the account screen and one button per game
 * mode. A Continue entry appears only while a game is still running. The game state comes from
 * GameViewModel's uiState and the profile from ProfileStore. Every navigation is left to the
 * callbacks, and the bottom bar marks the home tab.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.ui.components.AppBottomBar
import com.example.chessapp.ui.components.BottomTab
import com.example.chessapp.ui.components.ButtonIcon
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.viewmodel.GameMode
import com.example.chessapp.viewmodel.GameViewModel

/** Главное меню: профиль, продолжение партии и все режимы игры. */
@Composable
fun MainMenuScreen(
    viewModel: GameViewModel,
    onContinue: () -> Unit,
    onQuickVsAi: () -> Unit,
    onVsAi: () -> Unit,
    onPuzzle: () -> Unit,
    onVsPlayer: () -> Unit,
    onSettings: () -> Unit,
    onAccount: () -> Unit,
    onFriends: () -> Unit,
) {
    // Only the State object is taken here; its value is read inside derivedStateOf, so this
    // composable does not itself subscribe to every uiState change.
    val state = viewModel.uiState.collectAsState()
    // The menu leaves composition while another screen is open, so this is read afresh on return.
    val profile = remember { ProfileStore.get() }
    // Derived, so a running clock's ticks do not recompose the menu.
    val inProgress by remember {
        // For example, after a resignation the status leaves ONGOING, and after leaveNetworkGame
        // gameStarted is false, so Continue disappears in both cases; puzzles never offer it.
        derivedStateOf { state.value.run { gameStarted && status == GameStatus.ONGOING && mode != GameMode.PUZZLE } }
    }

    // No title row: the profile card heads the menu.
    GlassScaffold(
        title = "",
        onBack = null,
        bottomBar = { AppBottomBar(BottomTab.HOME, onHome = {}, onFriends = onFriends, onSettings = onSettings) },
    ) {
        GlassCard(Modifier.fillMaxWidth()) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                AvatarCircle(profile.avatarBase64, size = 56.dp)
                Column {
                    Text(profile.name, color = Color.White, style = MaterialTheme.typography.titleLarge)
                    Text(
                        stringResource(R.string.account_elo_inline, profile.elo),
                        color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Until a level is chosen the account button invites the player to pick one.
            if (profile.levelChosen) {
                GlassOutlinedButton(onClick = onAccount, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.account_title))
                }
            } else {
                GlassButton(
                    onClick = onAccount,
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsMainMenuScreen.ratingGateButtonContent,
                )
            }
        }
        // When shown, Continue sits at the top, above the fixed list of modes.
        if (inProgress) MenuButton(R.drawable.ic_reload, stringResource(R.string.menu_continue), onContinue)
        MenuButton(R.drawable.ic_quick_game, stringResource(R.string.menu_quick_game), onQuickVsAi)
        MenuButton(R.drawable.ic_ai_thinking, stringResource(R.string.vsai_title), onVsAi)
        MenuButton(R.drawable.ic_puzzle, stringResource(R.string.menu_puzzles), onPuzzle)
        MenuButton(R.drawable.ic_communication, stringResource(R.string.vsplayer_title), onVsPlayer)
    }
}

/**
 * Full-width icon-and-title button shared by the menu screens; it is internal so that
 * VsPlayerChoiceScreen in this package can reuse it.
 */
@Composable
internal fun MenuButton(icon: Int, text: String, onClick: () -> Unit) {
    GlassButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        ButtonIcon(icon, size = 20.dp)
        Text(text, color = Color.White, style = MaterialTheme.typography.titleMedium)
    }
}
