/*
 * Click handler that shows a menu by setting its shared Boolean state to true.
 */
package com.garmeto.gabp.ui

import androidx.compose.runtime.MutableState

internal class OpenMenuAction(
    val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = true
    }
}
