/*
 * No-argument callback that only sets the shared confirmAll flag to false.
 */
package com.garmeto.gabp.ui

import androidx.compose.runtime.MutableState

internal class ConfirmDismissAction(
    private val confirmAll: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        confirmAll.value = false
    }
}
