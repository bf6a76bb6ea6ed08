package com.garmeto.gabp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garmeto.gabp.player.PlayerEngine

// Items of the sleep timer dropdown: one per preset in minutes, a custom entry and, while a timer runs, an off entry.
@Composable
internal fun ColumnScope.SleepMenuContent(pl: PlayerEngine, sleepMenu: MutableState<Boolean>) {
    // Each preset action captures its own minutes value, so every item starts a timer of that
    // length.
    for (m in listOf(5, 10, 15, 30, 45, 60, 90)) DropdownMenuItem({ SleepLabel(m) }, SleepTimerAction(pl, m, sleepMenu))
    DropdownMenuItem(text = SleepChapterText, onClick = SleepChapterAction(pl, sleepMenu))
    // Off entry appears only while sleepLabel is non-null.
    if (pl.sleepLabel != null) DropdownMenuItem(text = SleepOffText, onClick = SleepOffAction(pl, sleepMenu))
}
