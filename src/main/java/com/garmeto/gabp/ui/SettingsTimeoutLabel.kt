/*
 * Labels a timeout: 0 gives Off, values under 60 give seconds, and larger values give truncated
 * whole minutes, so 90 gives 1m.
 */
package com.garmeto.gabp.ui

internal object SettingsTimeoutLabel : Function1<Int, String> {
    override fun invoke(seconds: Int): String = when {
        seconds == 0 -> "Off"
        seconds < 60 -> "${seconds}s"
        else -> "${seconds / 60}m"
    }
}
