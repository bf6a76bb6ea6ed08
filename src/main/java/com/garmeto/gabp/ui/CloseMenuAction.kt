/*
 * Click handler that hides a menu by setting its shared Boolean state to false.
 */
package com.garmeto.gabp.ui

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(
    val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
    }
}
