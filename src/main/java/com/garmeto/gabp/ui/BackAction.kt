/*
 * Wraps vm.back() as a no-argument function object for use as a click handler.
 */
package com.garmeto.gabp.ui

import com.garmeto.gabp.AppViewModel

internal class BackAction(
    val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.back()
    }
}
