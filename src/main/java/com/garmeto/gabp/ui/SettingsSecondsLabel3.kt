/*
 * Turns a seconds count into text with an s suffix, so 5 gives 5s.
 */
package com.garmeto.gabp.ui

internal object SettingsSecondsLabel3 : Function1<Int, String> {
    override fun invoke(seconds: Int): String = "${seconds}s"
}
