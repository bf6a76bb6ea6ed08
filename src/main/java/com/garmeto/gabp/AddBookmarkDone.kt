/*
 * Callback object of type () -> Unit whose invoke does nothing.
 */
package com.garmeto.gabp

internal object AddBookmarkDone : () -> Unit {
    override fun invoke() {}
}
