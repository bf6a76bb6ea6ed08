package com.garmeto.gabp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garmeto.gabp.player.PlayerEngine

// Pieces of the sleep timer dropdown (SleepMenuContent).

/** A preset's text, e.g. "5 min". */
@Composable
internal fun SleepLabel(m: Int) { Text("$m min", color = C.text2) }

// Closes the sleep menu and starts a timer of m minutes.
internal class SleepTimerAction(private val pl: PlayerEngine, private val m: Int, private val sleepMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { sleepMenu.value = false; pl.setSleep("time", m) }
}

internal val SleepChapterText: @Composable () -> Unit = { Text("End of chapter", color = C.text2) }

// Closes the sleep menu and stops playback at the end of the current chapter.
internal class SleepChapterAction(private val pl: PlayerEngine, private val sleepMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { sleepMenu.value = false; pl.setSleep("chapter") }
}

internal val SleepOffText: @Composable () -> Unit = { Text("Off", color = C.text2) }
