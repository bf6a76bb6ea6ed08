/*
 * Gives null as the content type for any item, whatever its value.
 */
package com.garmeto.gabp.ui

private object BookRowStripNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
