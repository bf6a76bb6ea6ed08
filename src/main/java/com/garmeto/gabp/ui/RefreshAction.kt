/*
 * Wraps vm.refresh() as a no-argument function object for use as a click handler.
 */
package com.garmeto.gabp.ui

import com.garmeto.gabp.AppViewModel

internal class RefreshAction(
    val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.refresh()
    }
}
