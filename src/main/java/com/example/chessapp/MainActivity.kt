/*
 * Sets up the profile, friends and stats stores when the activity is created, then shows a Compose
 * navigation graph inside the app theme. The graph shares one GameViewModel across all routes.
 * Menu and setup callbacks first configure a game, puzzle or network match on that view model and
 * then navigate to the screen that renders it, so the call order matters. A presence object and
 * its coroutine scope are also created at the graph level and passed to the friends and connection
 * screens.
 */
package com.example.chessapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.Transports
import com.example.chessapp.network.TransportType
import com.example.chessapp.presence.LocalPresence
import com.example.chessapp.presence.PresenceService
import com.example.chessapp.presence.PresenceSettings
import com.example.chessapp.puzzles.PuzzleRepository
import com.example.chessapp.stats.Stats
import com.example.chessapp.ui.screens.AccountScreen
import com.example.chessapp.ui.screens.AppearanceScreen
import com.example.chessapp.ui.screens.ConnectionScreen
import com.example.chessapp.ui.screens.FriendsScreen
import com.example.chessapp.ui.screens.GameScreen
import com.example.chessapp.ui.screens.LocalPlaySetupScreen
import com.example.chessapp.ui.screens.MainMenuScreen
import com.example.chessapp.ui.screens.PermissionsScreen
import com.example.chessapp.ui.screens.PuzzleSolveScreen
import com.example.chessapp.ui.screens.SettingsScreen
import com.example.chessapp.ui.screens.VsAiSetupScreen
import com.example.chessapp.ui.screens.VsPlayerChoiceScreen
import com.example.chessapp.ui.theme.ChessAppTheme
import com.example.chessapp.viewmodel.GameViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stores are read by the first screens, so they are ready before any composition.
        ProfileStore.init(this)
        FriendsStore.init(this)
        Stats.init(this)
        setContent { ChessAppTheme { AppNavHost() } }
    }
}

// -------------------- Navigation --------------------

@Composable
fun AppNavHost() {
    val nav = rememberNavController()
    // viewModel() is called outside the NavHost, so its owner is the activity rather than a back
    // stack entry, and every route sees the same instance. Game state set in a menu callback is
    // therefore what GameScreen later reads.
    val viewModel: GameViewModel = viewModel()
    val context = LocalContext.current
    // The SupervisorJob stops a failing presence coroutine from cancelling its siblings, and
    // remember keeps the same scope across recompositions.
    val presenceScope = remember { CoroutineScope(SupervisorJob()) }
    // Keying on Unit runs init once when AppNavHost enters composition, not on each recomposition.
    LaunchedEffect(Unit) { viewModel.init(context) }
    val presence = remember { LocalPresence(context, presenceScope) }
    // With background presence enabled the service owns presence; otherwise it lives with this composition.
    DisposableEffect(Unit) {
        // Permissions and the background setting are read once when the effect starts; later
        // changes do not restart it.
        val hasPermissions = AppPermissions.allGranted(context, AppPermissions.nearby)
        val bgEnabled = PresenceSettings(context).backgroundEnabled
        // There are three outcomes: with both permissions and the setting the service starts; with
        // permissions only the in-composition presence starts; without permissions nothing starts.
        if (hasPermissions && bgEnabled) {
            PresenceService.start(context)
        } else if (hasPermissions) {
            presence.start()
        }
        onDispose {
            // This uses the bgEnabled value captured at start, so the running service is left
            // alone when the composition goes away. presence.stop is called whenever that value
            // was false, even if presence was never started.
            if (!bgEnabled) {
                presence.stop()
            }
        }
    }

    // Routes are plain strings, and "menu" sits at the bottom of the back stack.
    NavHost(navController = nav, startDestination = "menu") {
        composable("menu") {
            // Quick play skips the setup screen and uses a preset of medium difficulty, the white
            // pieces and the RAPID_10_0 clock.
            MainMenuScreen(
                viewModel = viewModel,
                onContinue = { nav.navigate("game") },
                onQuickVsAi = {
                    viewModel.startVsAi(
                        difficulty = AiDifficulty.MEDIUM,
                        playerColor = PieceColor.WHITE,
                        timeControl = TimeControl.RAPID_10_0,
                    )
                    nav.navigate("game")
                },
                onVsAi = { nav.navigate("vsAiSetup") },
                onPuzzle = {
                    val last = Stats.lastPuzzleId()
                    val puzzle = PuzzleRepository.byId(context, last) ?: PuzzleRepository.byId(context, 1)
                    if (puzzle != null) {
                        // This branch runs only when the last played puzzle id or id 1 resolves.
                        // If both lookups return null, the tap does nothing.
                        viewModel.startPuzzle(puzzle)
                        nav.navigate("puzzleSolve")
                    }
                },
                onVsPlayer = { nav.navigate("vsPlayerChoice") },
                onSettings = { nav.navigate("settings") },
                onAccount = { nav.navigate("account") },
                onFriends = { nav.navigate("friends") },
            )
        }

        // popBackStack("menu", inclusive = false) removes every entry above the menu. Popping
        // before navigate leaves friends directly on top of the menu, so screens do not keep
        // stacking.
        composable("settings") {
            SettingsScreen(
                onBack = { nav.popBackStack() },
                onHome = { nav.popBackStack("menu", inclusive = false) },
                onOpenConnectivity = {
                    nav.popBackStack("menu", inclusive = false)
                    nav.navigate("friends")
                },
                onOpenPermissions = { nav.navigate("permissions") },
                onOpenAppearance = { nav.navigate("appearance") },
            )
        }
        composable("permissions") {
            PermissionsScreen(onBack = { nav.popBackStack() })
        }
        composable("appearance") {
            AppearanceScreen(onBack = { nav.popBackStack() })
        }
        composable("account") {
            AccountScreen(onBack = { nav.popBackStack() })
        }
        // FriendsScreen gets the same presence instance that the effect above started or left to
        // the service.
        composable("friends") {
            FriendsScreen(
                presence = presence,
                onBack = { nav.popBackStack() },
                onHomeClick = { nav.popBackStack("menu", inclusive = false) },
                onSettingsClick = {
                    nav.popBackStack("menu", inclusive = false)
                    nav.navigate("settings")
                },
            )
        }

        // Settings chosen on the setup screen go to the view model before the game route opens.
        composable("vsAiSetup") {
            VsAiSetupScreen(
                onBack = { nav.popBackStack() },
                onStart = { difficulty, playerColor, timeControl ->
                    viewModel.startVsAi(difficulty, playerColor, timeControl)
                    nav.navigate("game")
                },
            )
        }

        // Exit pops back to the menu, so any setup screen under the game is removed as well.
        composable("game") {
            GameScreen(
                viewModel = viewModel,
                onExit = { nav.popBackStack("menu", inclusive = false) },
            )
        }

        // The next puzzle is loaded into the view model without navigating, and the same route
        // shows it.
        composable("puzzleSolve") {
            PuzzleSolveScreen(
                viewModel = viewModel,
                onBack = { nav.popBackStack("menu", inclusive = false) },
                onNextPuzzle = { next -> viewModel.startPuzzle(next) },
            )
        }

        // This screen only branches between the nearby-connection flow and local pass-and-play.
        composable("vsPlayerChoice") {
            VsPlayerChoiceScreen(
                onOnline = { nav.navigate("connectionNearby") },
                onPassAndPlay = { nav.navigate("localPlaySetup") },
                onBack = { nav.popBackStack() },
            )
        }

        // The board orientation from the setup screen goes with the time control into the local
        // two-player start.
        composable("localPlaySetup") {
            LocalPlaySetupScreen(
                onBack = { nav.popBackStack() },
                onStart = { timeControl, boardOrientation ->
                    viewModel.startVsPlayerLocal(timeControl, boardOrientation)
                    nav.navigate("game")
                },
            )
        }

        composable("connectionNearby") {
            // Both transports are built and remembered while this destination is in composition.
            // The selected TransportType decides which one the host or join callback hands over.
            val bleTransport = remember { Transports.ble(context) }
            val lanTransport = remember { Transports.lan(context) }
            // The hosting side always plays white with start = true. The joining side plays black
            // with start = false and passes the chosen endpointId.
            ConnectionScreen(
                presence = presence,
                onStartHost = { transportType, timeControl ->
                    val transport = if (transportType == TransportType.BLUETOOTH) bleTransport else lanTransport
                    viewModel.startVsPlayerNetwork(
                        transport = transport,
                        playerColor = PieceColor.WHITE,
                        timeControl = timeControl,
                        start = true,
                    )
                    nav.navigate("game")
                },
                onJoin = { transportType, timeControl, endpointId ->
                    val transport = if (transportType == TransportType.BLUETOOTH) bleTransport else lanTransport
                    viewModel.startVsPlayerNetwork(
                        transport = transport,
                        playerColor = PieceColor.BLACK,
                        timeControl = timeControl,
                        start = false,
                        endpointId = endpointId,
                    )
                    nav.navigate("game")
                },
                onBack = { nav.popBackStack() },
            )
        }
    }
}
