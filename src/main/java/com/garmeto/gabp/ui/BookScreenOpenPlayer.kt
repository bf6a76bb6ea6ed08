/*
 * Opens the player screen through the view model when invoked.
 */
package com.garmeto.gabp.ui

import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.Screen

internal class BookScreenOpenPlayer(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke(): Unit = vm.open(Screen.Player)
}
