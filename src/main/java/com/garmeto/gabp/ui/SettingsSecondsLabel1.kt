/*
 * Formats a whole number of seconds as a label, so 30 gives 30s.
 */
package com.garmeto.gabp.ui

internal object SettingsSecondsLabel1 : Function1<Int, String> {
    override fun invoke(seconds: Int): String = "${seconds}s"
}
