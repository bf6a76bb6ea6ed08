/*
 * No-argument callback that clears the shared confirmAll flag, then calls removeAll on Downloads.
 */
package com.garmeto.gabp.ui

import androidx.compose.runtime.MutableState
import com.garmeto.gabp.data.Downloads

internal class ConfirmRemoveAllAction(
    private val dl: Downloads,
    private val confirmAll: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Cleared first, so the flag is already false even if removeAll throws.
        confirmAll.value = false
        dl.removeAll()
    }
}
