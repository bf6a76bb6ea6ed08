/*
 * Builds the app's root UI, drawing whichever screen the view model currently holds and wrapping
 * it in a scaffold. The top bar and mini player appear only on signed-in screens. Two effects show
 * snackbars for messages posted by the view model and by its player. Each effect is keyed on a
 * post counter, so posting the same text again still reruns it.
 */
package com.garmeto.gabp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garmeto.gabp.ui.BookScreen
import com.garmeto.gabp.ui.C
import com.garmeto.gabp.ui.CenterLoading
import com.garmeto.gabp.ui.CollectionScreen
import com.garmeto.gabp.ui.FailedScreen
import com.garmeto.gabp.ui.GabpTopBar
import com.garmeto.gabp.ui.HomeScreen
import com.garmeto.gabp.ui.LoginScreen
import com.garmeto.gabp.ui.MiniPlayer
import com.garmeto.gabp.ui.NowPlayingScreen
import com.garmeto.gabp.ui.SetPasswordScreen
import com.garmeto.gabp.ui.SettingsScreen

@Composable
fun App(vm: AppViewModel = viewModel()) {
  val snack = remember { SnackbarHostState() }
  // Shows the view model's message as a snackbar, then clears it.
  LaunchedEffect(vm.messagePosts) {
    val msg = vm.message ?: return@LaunchedEffect
    val action = vm.messageAction
    // The action is copied locally and cleared before the show suspends, so the action invoked
    // below is the one paired with this message.
    vm.messageAction = null
    // Messages with an action get the long duration, leaving time to tap its label.
    val r = snack.showSnackbar(
      msg,
      actionLabel = action?.first,
      duration = if (action != null) SnackbarDuration.Long else SnackbarDuration.Short
    )
    // Cleared after dismissal; the same text posted again bumps the key and shows again.
    vm.message = null
    // The action runs only when the label was pressed; a swipe or a timeout just ends the
    // snackbar.
    if (r == SnackbarResult.ActionPerformed) action?.second?.invoke()
  }
  // The player's own messages get the same treatment.
  LaunchedEffect(vm.player.messagePosts) {
    val msg = vm.player.message ?: return@LaunchedEffect
    val action = vm.player.messageAction
    vm.player.messageAction = null
    val r = snack.showSnackbar(
      msg,
      actionLabel = action?.first,
      duration = if (action != null) SnackbarDuration.Long else SnackbarDuration.Short
    )
    vm.player.message = null
    if (r == SnackbarResult.ActionPerformed) action?.second?.invoke()
  }
  // System back walks the screen stack instead of closing the app.
  BackHandler(enabled = vm.stack.size > 1) { vm.back() }

  val screen = vm.screen
  // Loading, Failed, Login and SetPassword are left out, so those screens draw without a top bar
  // or mini player.
  val signedIn = screen is Screen.Home || screen is Screen.Collection ||
    screen is Screen.Book || screen is Screen.Player || screen is Screen.Settings
  Scaffold(
    topBar = {
      if (signedIn) {
        // A collection shows its own name. A book shows the name of the collection whose id equals
        // the book's cid, unless asCollection is set. A missing library or an unmatched id yields
        // an empty title.
        val title = when (screen) {
          Screen.Player -> "Now playing"
          Screen.Settings -> "Settings"
          is Screen.Collection ->
            vm.lib?.collections?.firstOrNull { it.id == screen.cid }?.name ?: ""
          is Screen.Book -> if (screen.asCollection) "" else
            vm.lib?.books?.get(screen.id)?.cid
              ?.let { cid -> vm.lib?.collections?.firstOrNull { it.id == cid }?.name }
              ?: ""
          else -> "G.A.B.P."
        }
        // The last argument is true only when the stack has a screen to return to.
        GabpTopBar(vm, title, vm.stack.size > 1)
      }
    },
    // The mini player shows on every signed-in screen except the full player.
    bottomBar = { if (signedIn && screen != Screen.Player) MiniPlayer(vm) },
    snackbarHost = { SnackbarHost(snack) },
    containerColor = C.bg
  ) { pad ->
    Box(Modifier.fillMaxSize().padding(pad)) {
      when (screen) {
        Screen.Loading -> CenterLoading()
        is Screen.Failed -> FailedScreen(
          screen.message,
          retry = { vm.start() },
          logout = { vm.logout() }
        )
        Screen.Login -> LoginScreen(vm)
        Screen.SetPassword -> SetPasswordScreen(vm)
        Screen.Home -> HomeScreen(vm)
        is Screen.Collection -> CollectionScreen(vm, screen.cid)
        is Screen.Book -> BookScreen(vm, screen.id)
        Screen.Player -> NowPlayingScreen(vm)
        Screen.Settings -> SettingsScreen(vm)
        else -> {}
      }
    }
  }
}
