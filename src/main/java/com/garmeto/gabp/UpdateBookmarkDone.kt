/*
 * Callback of type () -> Unit whose invoke does nothing.
 */
package com.garmeto.gabp

internal object UpdateBookmarkDone : () -> Unit {
    override fun invoke() {}
}
